/*
 * Two outcomes of an HTTP request: the response body as text, or a failure.
 */
package com.lib.net.http;

public interface HttpCallback {
	void onSuccess(String content);

	void onFailure();
}
