/*
 * Wraps the player's account JSON; PrefUtil builds one from the stored account string.
 */
package com.valnetec.analyse.game;

import org.json.JSONObject;

public class CCAccount {
	private final JSONObject accountInfo;

	public CCAccount(JSONObject accountInfo) {
		this.accountInfo = accountInfo;
	}

	public JSONObject getAccountInfo() {
		return accountInfo;
	}
}
