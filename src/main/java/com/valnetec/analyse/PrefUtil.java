package com.valnetec.analyse;

import android.content.Context;

import com.valnetec.analyse.game.CCAccount;

import org.json.JSONException;
import org.json.JSONObject;

// Values the app keeps in its preferences.
final class PrefUtil {
	static final String KEY_ACCOUNT = "coco_account";

	static String getString(Context context, String key) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, null);
	}

	/** The player's account, or null while none is stored. */
	static CCAccount getAccount() {
		String info = getString(AppInfo.getContext(), KEY_ACCOUNT);
		if (info == null) {
			return null;
		}
		try {
			return new CCAccount(new JSONObject(info));
		} catch (JSONException e) {
			Logger.error("stored account is not JSON");
			return null;
		}
	}
}
