/*
 * Native-activity variant of the same launcher: it points Unity at the installer's game data file
 * through getPackageCodePath and forwards ringer-mode changes while the activity lives.
 */
package com.talrador.unityLauncher;

import android.os.Bundle;
import android.util.Log;

import com.talrador.installer.InstallerBaseActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityLauncherNativeActivity extends UnityPlayerNativeActivity {
	 
	private UnityExtendedEvents unityExtendedEvents = new UnityExtendedEvents();

	public String getPackageCodePath(){
		Log.i("Installer","getPackageCodePath() called from native side: "+InstallerBaseActivity.GAME_DATA_LOCAL_PATH);
		return InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityExtendedEvents.registerAudioMgrEventsHandler(this);
    }
	
	@Override protected void onDestroy() {
		// Unregistering before super.onDestroy keeps the receiver from outliving the activity; the
		// helper is dropped afterwards.
		unityExtendedEvents.unregisterAudioMgrEventsHandler(this);
		unityExtendedEvents = null;
		super.onDestroy();
	}

}
