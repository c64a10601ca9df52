/*
 * Each send runs its GET on a new thread, and the HttpCallback is called on that thread, not the
 * caller's. A callback that touches views has to post back to the UI thread itself.
 */
package com.lib.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends GET requests off the calling thread: 200 -> onSuccess(body), anything else -> onFailure().
public final class HttpClient {

	/**
	 * Made on the first getInstance call; the synchronized getter keeps two threads from making
	 * two.
	 */
	private static HttpClient instance = null;

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public void send(final HttpRequest request, final HttpCallback callback) {
		new Thread("http-client") {
			public void run() {
				String body;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					// Any status other than 200, 204 included, ends in onFailure without the body
					// being read.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						callback.onFailure();
						return;
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					in.close();
					// Decoded as UTF-8 whatever charset the response declares.
					body = out.toString("UTF-8");
				} catch (IOException e) {
					callback.onFailure();
					return;
				}
				// Called outside the try, so an exception thrown by onSuccess is not turned into
				// an onFailure call.
				callback.onSuccess(body);
			}
		}.start();
	}
}
