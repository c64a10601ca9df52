/*
 * Holds one recorded event and turns it into the JSON object that is uploaded; timestamp is taken
 * when the object is built.
 */
package com.valnetec.analyse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// One recorded event as it is stored and uploaded.
public class AnalyseEvent {

	public String eventName;
	public String label;
	public Map<String, Object> properties;
	public JSONObject accountInfo;
	public boolean sync;
	public long timestamp = System.currentTimeMillis();
	public long duration = 0;
	public boolean isBegin = false;
	public boolean isEnd = false;

	/**
	 * Package-private, so events are made only inside this package.
	 */
	AnalyseEvent(String eventName, String label, Map<String, Object> properties,
			JSONObject accountInfo, boolean sync) {
		this.eventName = eventName;
		this.label = label;
		this.properties = properties;
		this.accountInfo = accountInfo;
		this.sync = sync;
	}

	/**
	 * sync, isBegin and isEnd are not written.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("name", eventName);
		// org.json drops a key whose value is null, so a null name or label leaves its key out.
		object.put("label", label);
		object.put("timestamp", timestamp);
		object.put("duration", duration);
		if (properties != null) {
			object.put("properties", new JSONObject(properties));
		}
		if (accountInfo != null) {
			object.put("account", accountInfo);
		}
		return object;
	}
}
