/*
 * Outcome of a redeem-code check: a granted number, or a failure code and message.
 */
package com.valnetec;

public interface CCRedeemListener {
	void redeemSuccess(int num);

	void redeemFailed(int code, String message);
}
