/*
 * Static holder of the context and ids that init sets; until init runs every getter returns null,
 * and FileUtil, DeviceInfo and NetworkUtil read the context from here.
 */
package com.valnetec.analyse;

import android.content.Context;

// The app that records events: set once at the start.
public final class AppInfo {
	private static Context context;
	private static String appId;
	private static String channel;
	private static String gameId;

	/**
	 * A later call replaces all four values.
	 */
	public static void init(Context context, String appId, String channel, String gameId) {
		AppInfo.context = context;
		AppInfo.appId = appId;
		AppInfo.channel = channel;
		AppInfo.gameId = gameId;
	}

	public static Context getContext() {
		return context;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getChannel() {
		return channel;
	}

	public static String getGameId() {
		return gameId;
	}
}
