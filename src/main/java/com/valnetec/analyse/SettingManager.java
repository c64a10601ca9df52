/*
 * Holds settings as a two-level map of section to key to value. init builds the single instance
 * once, loading the compressed cache file from disk; getInstance returns null until then.
 * updateFromServer sends a request whose query carries device and app fields plus an MD5 of them.
 * SettingCallback merges the reply through loadCache and writes it back to the cache file. The
 * typed getters read the map under the instance lock and fall back to the caller's default when a
 * key is missing.
 */
package com.valnetec.analyse;

import com.valnetec.analyse.api.SettingProvider;
import com.lib.net.http.HttpClient;
import com.lib.net.http.HttpRequest;
import com.lib.net.http.ZipUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingManager implements SettingProvider {

	private static SettingManager instance = null;
	/**
	 * Names the subdirectory of the cache file, see getCachePath.
	 */
	private String cacheName = "Default";
	/**
	 * Package visible so SettingCallback can serialise it; holds only string values, since
	 * loadCache skips others.
	 */
	Map<String, Map<String, Object>> settings = 
			new HashMap<String, Map<String,Object>>();
	
	private SettingManager( String cacheName ){
		this.cacheName = cacheName;
		Logger.debug("load setting from cache");
		this.loadCache(this.readCache());
	}

	public static SettingProvider getInstance(){
		return instance;
	}
	
	private synchronized Object getSettingValue(String section, String key){
		Object value = null;
		Map<String, Object> map = 
				this.getSettingMap( section, false );
		if(map != null){
			value = map.get(key);
		}
		return value;
	}
	
	/**
	 * With gen true a missing section is created and stored; with gen false null is returned for
	 * it.
	 */
	private Map<String, Object> getSettingMap( String section, boolean gen ){
		Map<String, Object> map = this.settings.get(section);
		if(gen && map == null){
			map = new HashMap<String, Object>();
			this.settings.put(section, map);
		}
		return map;
	}
	
	/**
	 * Later calls are ignored, even with a different cacheName.
	 */
	public static void init( String cacheName ){
		if(instance == null){
			instance = new SettingManager(cacheName);
		}
	}
	
	/**
	 * Merges into the existing map rather than replacing it; a null json, as from a missing cache,
	 * changes nothing.
	 */
	final synchronized void loadCache( String json ){
		if(json != null){
			Logger.debug("read setting cache: " + json);
			try{
				JSONObject setting = new JSONObject(json);
				@SuppressWarnings("unchecked")
				Iterator<String> itor = setting.keys();
				while(itor.hasNext()){
					String section  = itor.next();
					Object sobject = setting.get(section);
					// Non-object sections and non-string values are skipped, so a section with no
					// string values is never created.
					if( !(sobject instanceof JSONObject )){
						continue;
					}
					
					@SuppressWarnings("unchecked")
					Iterator<String> subItor = ((JSONObject)sobject).
											keys();
					while(subItor.hasNext()){
						String key = subItor.next();
						Object obj = ((JSONObject)sobject).get(key);
						if(!(obj instanceof String)){
							continue;
						}
						Map<String, Object> map = 
								this.getSettingMap(section, true);
						if(map != null){
							map.put(key, obj);
						}
					}
				}
			} catch(JSONException e){
				Logger.debug("load setting exception " + e.getMessage());
			}
		}
	}
	
	private static String buildParams(){
		String value = "";
		try{
			JSONObject obj = new JSONObject();
			obj.put( "4", DeviceInfo.getDeviceId() );
			obj.put( "5", "0.1.6" );
			obj.put( "7", AppInfo.getAppId() );
			obj.put( "8", AppInfo.getChannel() );
			obj.put( "9", AppInfo.getGameId() );
			obj.put( "47", DeviceInfo.getDeviceModel() );
			Logger.debug("make params " + obj.toString());
			
			List<String> values = new ArrayList<String>();
			values.add(DeviceInfo.getDeviceId());
			values.add("0.1.6");
			values.add(AppInfo.getAppId());
			values.add(AppInfo.getChannel());
			values.add(AppInfo.getGameId());
			values.add(DeviceInfo.getDeviceModel());
			
			// Each value is followed by "&", so values a and b give "a&b&", and the MD5 is taken
			// over this fixed order.
			String buffer = "";
			for(int i=0; i<values.size(); i++){
				buffer += values.get(i);
				buffer += "&";
			}
			String md5 = Md5Util.md5(buffer);

			obj.put( "99", md5);
			Logger.debug("make params md5 " + md5);
			
			// The query starts with "?" and every pair, the last included, ends with "&"; pair
			// order follows JSONObject.keys. Any exception makes the method return an empty
			// string.
			value = "?";
			@SuppressWarnings("unchecked")
			Iterator<String> itor = obj.keys();
			while(itor.hasNext()){
				String key = itor.next();
				value +=  key + "=" + URLEncoder.encode(obj.getString(key), "UTF-8");
				value += "&";
			}
			return value;
		} catch(Exception e){
			Logger.debug("makeParams execption, " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * Gives root + "joyCache/setting/<cacheName>/cache", the file read by readCache and written by
	 * SettingCallback.
	 */
	final String getCachePath(){
		return FileUtil.getRootDir() + "joyCache/setting/" + this.cacheName +
				"/cache";
	}
	
	/**
	 * Returns null when the file is missing, unreadable or not valid compressed data.
	 */
	private String readCache(){
		String path = this.getCachePath();
		byte[] encoded = null;
		try {
			encoded = SettingCallback.readFileBytes(path);
		} catch (IOException e) {
			Logger.debug("read setting cache failed");
		}
		if(encoded != null){
			try {
				return ZipUtil.decompress(encoded);
			} catch (UnsupportedEncodingException e) {
				Logger.debug("get cache UnsupportedEncodingException " +
								e.getMessage());
			} catch (DataFormatException e) {
				Logger.debug("get cache DataFormatException " +
						e.getMessage());
			}
		}
		
		return null;
	}
	
	@Override
	public synchronized int getInt( String section, String entity, int defValue ){
		Object obj = this.getSettingValue(section, entity);
		if( obj != null ){
			try{
				// A stored "42" gives 42; "abc" is logged and defValue is returned.
				defValue = Integer.parseInt(String.valueOf(obj));
			} catch(Exception e){
				Logger.error("setting parse int exception " + e.getMessage());
			}
		}
		return defValue;
	}

	@Override
	public synchronized String getString( String section, String entity, String defValue ){
		Object obj = this.getSettingValue(section, entity);
		if( obj != null ){
			defValue = String.valueOf(obj);
		}
		return defValue;
	}

	@Override
	public synchronized boolean getBoolean( String section, String entity, boolean defValue ){
		Object obj = this.getSettingValue(section, entity);
		if( obj != null ){
			try{
				// Boolean.valueOf is true only for "true" in any letter case, so any other stored
				// value gives false rather than defValue.
				defValue = Boolean.valueOf(String.valueOf(obj));
			} catch(Exception e){
				Logger.error("setting parse boolean exception " + e.getMessage());
			}
		}
		return defValue;
	}

	@Override
	public synchronized void updateFromServer(){
		// get from http and saving to local
		String url = "http://analytics.example/as/s";
		// buildParams returns "" on failure, leaving the URL without a query.
		url += buildParams();
		Logger.debug("get setting from " + url);
		// The reply goes to a SettingCallback bound to this manager.
		HttpClient.getInstance().send(new HttpRequest(url),
				new SettingCallback(this));
	}

}
