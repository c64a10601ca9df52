package com.valnetec.analyse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

	/** "none", "wifi" or "mobile", as literals that callers compare by reference. */
	static String getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) AppInfo.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
