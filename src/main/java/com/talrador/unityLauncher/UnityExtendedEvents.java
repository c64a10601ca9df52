/*
 * Listens for ringer-mode change broadcasts for an activity and forwards the new mode to the Unity
 * object AndroidAppEvents as "vibrate", "silent" or "normal". Registration and unregistration must
 * be paired on the same activity, with the receiver field as their shared state.
 */
package com.talrador.unityLauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityExtendedEvents {

	
	protected BroadcastReceiver audioManagerEventsReceiver = null;
	
	/**
	 * Method to activate the app event to handle RingerMode changes.
	 * The callback method called is AndroidAppEvents.AudioManagerEventRingerChanged.
	 */
	public void registerAudioMgrEventsHandler(final Activity ownerActivity) {
		// The null check stops a second call from registering another receiver; the field is never
		// reset to null, so once unregistered this instance will not register again.
		if (audioManagerEventsReceiver == null) {
			//Bind events as soon as the game begins, to deal with ringer mode changes.
			audioManagerEventsReceiver = new BroadcastReceiver() {
			    public void onReceive(Context context, Intent intent) {
			    	// Stays empty if the ringer mode matches none of the three cases, and the
			    	// empty string is still sent to Unity.
			    	String currentAudioRingerMode = "";
					AudioManager audio = (AudioManager) ownerActivity.getSystemService(Context.AUDIO_SERVICE);
					switch( audio.getRingerMode() ){
				        case AudioManager.RINGER_MODE_VIBRATE:
				            Log.i("App", "Vibrate mode");
				            currentAudioRingerMode = "vibrate";
				            break;
				        case AudioManager.RINGER_MODE_SILENT:
				            Log.i("App", "Silent mode");
				            currentAudioRingerMode = "silent";
				            break;
				        case AudioManager.RINGER_MODE_NORMAL:
				            Log.i("App", "Normal mode");
				            currentAudioRingerMode = "normal";
				            break;
				    }
			    	UnityPlayer.UnitySendMessage("AndroidAppEvents", "AudioManagerEventRingerChanged", currentAudioRingerMode);
			    }
			};
			IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
			ownerActivity.registerReceiver(audioManagerEventsReceiver, filter);
	    }
	}
	
	public void unregisterAudioMgrEventsHandler(final Activity ownerActivity){
		ownerActivity.unregisterReceiver(audioManagerEventsReceiver);
	}
}
