/*
 * One download per task: doInBackground takes the first request, streams the body to its file in 8
 * KB chunks and returns a message code. AsyncTask then calls onPostExecute, or onCancelled once
 * cancel was requested, and either one passes a code to the request's handler.
 */
package com.talrador.downloader;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads a request's url into its local path and tells its handler:
// 1 (arg1 = percent) while it goes, 0 when done, 2 when it fails, 3 when it is cancelled.
public class AsyncDownloadTask extends AsyncTask<AsyncDownloadRequest, Void, Integer> {
	public static final int MSG_DONE = 0;
	public static final int MSG_PROGRESS = 1;
	public static final int MSG_FAILED = 2;
	public static final int MSG_CANCELED = 3;

	/**
	 * Taken from the request in doInBackground; null until then.
	 */
	private Handler handler;

	@Override
	protected Integer doInBackground(AsyncDownloadRequest... requests) {
		// Requests after the first are ignored.
		AsyncDownloadRequest request = requests[0];
		handler = request.getHandler();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("Downloader", "HTTP " + connection.getResponseCode() + " for " + request.getUrl());
				return MSG_FAILED;
			}
			// -1 when the server sends no length; then no progress messages are sent, only the
			// final code.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(request.getLocalPath());
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read, percent = -1;
				while ((read = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return MSG_CANCELED;
					}
					out.write(buffer, 0, read);
					done += read;
					// A message goes out only when the whole percent changes: with 819200 bytes in
					// all, a first read of 8192 bytes gives 1 and a second gives 2.
					if (total > 0 && (int) (done * 100 / total) != percent) {
						percent = (int) (done * 100 / total);
						handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, percent, 0));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			return MSG_DONE;
		} catch (IOException e) {
			Log.e("Downloader", "Download failed: " + e);
			return MSG_FAILED;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		handler.sendEmptyMessage(result);
	}

	@Override
	protected void onCancelled() {
		if (handler != null) { // null when cancelled before the download began
			handler.sendEmptyMessage(MSG_CANCELED);
		}
	}
}
