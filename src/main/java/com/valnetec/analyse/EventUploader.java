/*
 * Sends single events and stored event files through post, which turns any status but 200 into an
 * IOException. A failed single event goes back to the event worker as message 2. A failed file
 * stays on disk, because it is deleted only after a successful post.
 */
package com.valnetec.analyse;

import android.os.Message;

import com.lib.net.http.ZipUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// Posts events to the analytics server as a compressed JSON array, the form the storage files keep.
final class EventUploader {
	static final String UPLOAD_URL = "http://analytics.example/as/e";

	static void upload(AnalyseEvent event) {
		try {
			post(ZipUtil.compress(new JSONArray().put(event.toJson()).toString()));
		} catch (Exception e) {
			Logger.error("upload event " + event.eventName + " failed: " + e);
			Message message = new Message();
			// 2: event upload failed
			message.what = 2;
			message.obj = event;
			EventHandlerHolder.getHandler().sendMessage(message);
		}
	}

	static void upload(String filePath, boolean sync) {
		try {
			post(SettingCallback.readFileBytes(filePath));
			FileUtil.delete(filePath);
			Logger.debug("uploaded " + (sync ? "high" : "low") + " file " + filePath);
		} catch (IOException e) {
			Logger.error("upload file " + filePath + " failed: " + e);
		}
	}

	static void uploadAll() {
		// High files go first; the sync flag passed on only changes the log line.
		for (String category : new String[] { "h", "l" }) {
			List<String> files = new ArrayList<String>();
			new EventStorage(category).listFiles(files);
			for (String file : files) {
				upload(file, category.equals("h"));
			}
		}
	}

	private static void post(byte[] data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = connection.getOutputStream();
		out.write(data);
		out.close();
		int status = connection.getResponseCode();
		// The status is read before disconnecting; the response body is never read.
		connection.disconnect();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + status);
		}
	}
}
