/*
 * Holds the URL that HttpClient.send opens; it is fixed at construction.
 */
package com.lib.net.http;

public class HttpRequest {
	private final String url;

	public HttpRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
