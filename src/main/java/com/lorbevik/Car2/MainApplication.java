/*
 * Application startup: it loads the native library "megjb" in every process, and only in the main
 * app process it initialises AppInfo and SettingManager with the ChukongContants IDs, starts the
 * event handler and asks for a settings update from the server. getCurProcessName finds this
 * process's name by matching its pid in ActivityManager's running-process list, and returns ""
 * when no entry matches.
 */
package com.lorbevik.Car2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.lorbevik.Car2.constants.ChukongContants;
import com.valnetec.analyse.AppInfo;
import com.valnetec.analyse.EventHandlerHolder;
import com.valnetec.analyse.SettingManager;

public class MainApplication extends Application
{

	String getCurProcessName(Context context)
	{
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
				.getRunningAppProcesses())
		{
			if (appProcess.pid == pid)
			{
				return appProcess.processName;
			}
		}
		return "";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The library is loaded before the process check, so each process of the app loads it.
		System.loadLibrary("megjb");
		String processName = getCurProcessName(this);
		// A process whose name differs from the package name, or an unmatched "" name, skips the
		// whole analytics and settings setup.
		if (processName.equals(getPackageName()))
		{
			AppInfo.init(this, ChukongContants.APP_ID, ChukongContants.CHANNEL, ChukongContants.GAME_ID);
			SettingManager.init(ChukongContants.APP_ID);
			EventHandlerHolder.getHandler(); // starts the event worker
			// updateFromServer is called only after SettingManager.init has set the app id.
			SettingManager.getInstance().updateFromServer();
		}


	}
}
