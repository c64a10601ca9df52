package com.valnetec.analyse;

import com.valnetec.analyse.api.SettingProvider;

// Limits of the event storage, from the settings.
final class Config {
	static final String SECTION = "analyse";

	private static int maxCount = 8 * 1024; // bytes of a storage file before it is uploaded
	private static int uploadInterval = 10 * 60; // seconds a storage file is kept before it is uploaded
	private static int discardSeconds = 7 * 24 * 60 * 60; // age in seconds of a left-over low file that is dropped

	static void init() {
		SettingProvider settings = SettingManager.getInstance();
		maxCount = settings.getInt(SECTION, "max_count", maxCount);
		uploadInterval = settings.getInt(SECTION, "upload_interval", uploadInterval);
		discardSeconds = settings.getInt(SECTION, "discard_seconds", discardSeconds);
	}

	static int getMaxCount() {
		return maxCount;
	}

	static int getUploadInterval() {
		return uploadInterval;
	}

	static int getDiscardSeconds() {
		return discardSeconds;
	}
}
