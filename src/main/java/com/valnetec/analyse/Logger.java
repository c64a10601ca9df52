/*
 * Writes debug and error lines to the Android log with the tag analyse.
 */
package com.valnetec.analyse;

import android.util.Log;

final class Logger {
	private static final String TAG = "analyse";

	static void debug(String msg) {
		Log.d(TAG, msg);
	}

	static void error(String msg) {
		Log.e(TAG, msg);
	}
}
