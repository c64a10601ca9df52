package com.mobilitygames.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class GameActivity {

	/** The running game activity, as the engine keeps it. */
	public static Activity getInstance() {
		return UnityPlayer.currentActivity;
	}
}
