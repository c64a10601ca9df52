/*
 * Unity player activity that reports the installer's game data file as its package code path and
 * listens for ringer-mode changes from creation until destruction.
 */
package com.talrador.unityLauncher;

import android.os.Bundle;

import com.talrador.installer.InstallerBaseActivity;
import com.unity3d.player.UnityPlayerActivity;

public class UnityLauncherActivity extends UnityPlayerActivity {

	private UnityExtendedEvents unityExtendedEvents = new UnityExtendedEvents();
	
	/**
	 * Returns null if the installer has not set the static path earlier in this process.
	 */
	public String getPackageCodePath(){
		return InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityExtendedEvents.registerAudioMgrEventsHandler(this);
    }
	
	@Override protected void onDestroy() {
		unityExtendedEvents.unregisterAudioMgrEventsHandler(this);
		unityExtendedEvents = null;
		super.onDestroy();
	}	
}
