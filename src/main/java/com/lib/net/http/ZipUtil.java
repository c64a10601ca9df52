/*
 * Turns a string into zlib-format deflate bytes and back; decompress(compress(s)) gives s for any
 * text, the empty string included.
 */
package com.lib.net.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

// Deflate-compressed UTF-8 text, as the settings cache and event files store it.
public final class ZipUtil {

	public static byte[] compress(String text) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not made a checked exception.
			throw new IllegalStateException(e);
		}
		// Without finish() the deflater waits for more input and finished() never turns true, so
		// the loop below would not end.
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	public static String decompress(byte[] data)
			throws UnsupportedEncodingException, DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// Zero output while the inflater still wants input means the data ended before the
				// stream did; throwing here stops an endless loop.
				if (count == 0 && inflater.needsInput()) {
					throw new DataFormatException("truncated data");
				}
				out.write(buffer, 0, count);
			}
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
