/*
 * Receives the settings response. On status "ok" it merges the "data" object into the
 * SettingManager through loadCache, then writes the whole merged settings map, compressed, to the
 * manager's cache path for the next start to load. It also supplies the readFileBytes helpers used
 * by EventStorage and SettingManager. onSuccess uses the manager, so instances must come from the
 * one-argument constructor.
 */
package com.valnetec.analyse;

import com.lib.net.http.HttpCallback;
import com.lib.net.http.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingCallback implements HttpCallback {

	SettingManager settingManager;
	
	public SettingCallback(){}
	SettingCallback( SettingManager sm ){
		this.settingManager = sm;
	}
	
	public synchronized static byte[] readFileBytes( File fp )
            throws IOException {
        if( fp == null ){
            throw new NullPointerException("failed to read file with null fp pointer");
        }

        FileInputStream inputStream = new FileInputStream(fp);
        // Reads in 1000-byte chunks until read returns -1; an empty file gives an empty array, and
        // a missing file throws from the FileInputStream constructor.
        byte[] rBytes = new byte[1000];
        BufferedInputStream bufferedInputStream
                = new BufferedInputStream(inputStream, rBytes.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len = 0;
        try{
            while( (len = bufferedInputStream.read(rBytes, 0, rBytes.length)) >= 0 ){
                bytes.write(rBytes, 0, len);
            }
        } finally{
            // Closing the buffered stream also closes the file stream under it.
            bufferedInputStream.close();
        }
        return bytes.toByteArray();
    }
	
	public synchronized static byte[] readFileBytes( String path )
            throws IOException{
        File fp = new File(path);
        return readFileBytes(fp);
    }
	
	@Override
	public void onFailure() {
		Logger.debug("load setting from server failed");
	}

	@Override
	public void onSuccess(String content) {
		
		Logger.debug("load setting from server " + content);
		
		try {
			JSONObject jObject = new JSONObject(content);
			// A missing status key throws JSONException, caught below, and nothing is loaded.
			if(jObject.getString("status").equals("ok")){
				JSONObject version = jObject.getJSONObject("data");
				if( version != null ){
					this.settingManager.loadCache(version.toString());
					
					// 将配置信息存储到本地 
					JSONObject cache = new JSONObject();
					// Serialises every section, including ones held before this response, so the
					// file mirrors the in-memory map.
					for( Entry<String, Map<String,Object>> section:
							this.settingManager.settings.entrySet() ){
						String name = section.getKey();
						Map<String, Object> keys = section.getValue();
						try {
							cache.put( name, new JSONObject(keys) );
						} catch (JSONException e) {
							Logger.debug("save cache exception " + e.getMessage());
						} 
					}
					String path = this.settingManager.getCachePath();
					try{
						EventStorage.writeFileIfExists(path, 
							ZipUtil.compress(cache.toString()));
					} catch(IOException e){
						Logger.debug("write file exception " + e.getMessage() );
					}
				}
			}
		} catch (JSONException e) {
			Logger.debug("loadSettingFromServer exception, " + e.getMessage());
		}
	}
}
