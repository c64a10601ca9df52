/*
 * MD5 of a string as IAPUtil.encodeMD5String gives it, lowercase hex in the tests.
 */
package com.valnetec.analyse;

import com.lorbevik.Car2.client.IAPUtil;

final class Md5Util {

	static String md5(String text) {
		return IAPUtil.encodeMD5String(text);
	}
}
