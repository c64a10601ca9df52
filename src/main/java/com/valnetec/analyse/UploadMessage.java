package com.valnetec.analyse;

// A message for the event worker that is due at a given time (milliseconds since the epoch).
final class UploadMessage {
	final int what;
	private long uploadTime = 0;

	UploadMessage(int what) {
		this.what = what;
	}

	void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	long getUploadTime() {
		return uploadTime;
	}
}
