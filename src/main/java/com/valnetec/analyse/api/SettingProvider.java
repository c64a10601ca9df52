/*
 * Settings read by section and entry name as int, string or boolean, each call naming its default.
 */
package com.valnetec.analyse.api;

public interface SettingProvider {
	int getInt(String section, String entity, int defValue);

	String getString(String section, String entity, String defValue);

	boolean getBoolean(String section, String entity, boolean defValue);

	void updateFromServer();
}
