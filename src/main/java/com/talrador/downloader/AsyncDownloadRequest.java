package com.talrador.downloader;

import android.os.Handler;

// A file to download and the handler that is told how the download goes.
public class AsyncDownloadRequest {
	private final String url;
	private final String localPath;
	private final Handler handler;

	public AsyncDownloadRequest(String url, String localPath, Handler handler) {
		this.url = url;
		this.localPath = localPath;
		this.handler = handler;
	}

	public String getUrl() {
		return url;
	}

	public String getLocalPath() {
		return localPath;
	}

	public Handler getHandler() {
		return handler;
	}
}
