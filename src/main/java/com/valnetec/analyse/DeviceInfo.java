/*
 * Device id from CCUtil.getUid on the stored app context, and the build's model name.
 */
package com.valnetec.analyse;

import android.os.Build;

import com.valnetec.redeem.CCUtil;

final class DeviceInfo {

	static String getDeviceId() {
		return CCUtil.getUid(AppInfo.getContext());
	}

	static String getDeviceModel() {
		return Build.MODEL;
	}
}
