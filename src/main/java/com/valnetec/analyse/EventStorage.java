/*
 * Keeps one current cache file per category at cache dir/category/<creation time in ms>, each
 * holding a compressed JSON array of events. storeEvent reads the whole file, decompresses it,
 * appends the event and rewrites it compressed, so every store replaces the file's contents.
 * createFilePath only computes a new path; getFile creates the file on disk when first needed.
 */
package com.valnetec.analyse;

import com.lib.net.http.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventStorage {

	private String category;
	private String filePath;
	
	public EventStorage(){}
	
	/**
	 * Picks the first file path at once, so getFilePath is set for instances built this way.
	 */
	EventStorage( String category ){
		this.category = category;
		this.createFilePath();
	}
	
	public static String getCacheDir(){
		return FileUtil.getRootDir() + "joyCache/analyse/" + 
				AppInfo.getAppId();
	}
	
	/**
	 * Overwrites rather than appends; returns false without writing when the file is missing, is
	 * not a regular file, or contents is null. Being static synchronized, it shares one class lock
	 * with writeFileIfExists.
	 */
	public synchronized static boolean writeFile( File fp, byte[] contents ) throws IOException {
		boolean over = false;
		if(fp != null && fp.exists() && fp.isFile() && contents != null){
			FileOutputStream output = new FileOutputStream(fp, false);
			try{
				output.write(contents, 0, contents.length);
				output.flush();
			} finally{
				output.close();
			}
			over = true;
		}
		return over;
	}
	
	/**
	 * Creates the file when it is missing, returning false if that fails, then overwrites it
	 * through writeFile.
	 */
	public synchronized static boolean writeFileIfExists( String fullname,
			byte[] data ) throws IOException{
		if(!FileUtil.exists(fullname, false)){
			if(!FileUtil.createFile(fullname)){
				return false;
			}
		}
		File fp = new File(fullname);
		return EventStorage.writeFile(fp, data);
	}
	
	public void storeEvent( AnalyseEvent event ){
		
		try{
			JSONArray array = null;
			// If getFile returns null, fp.length throws and the outer catch only logs it.
			File fp = this.getFile();
			
			if(fp.length() > 0){
				byte[] data = SettingCallback.readFileBytes(fp);
				// When the read yields nothing, the file is deleted and a fresh path started, so
				// the event lands in a new file.
				if(data == null){
					Logger.error("failed to storage event for load cache failed");
					FileUtil.delete(fp.getAbsolutePath());
					this.createFilePath();
					fp = this.getFile();
					array = new JSONArray();
				} else{
					try{
						String contents = ZipUtil.decompress(data);
						array = new JSONArray(contents);
					} catch(Exception e){
						// unreadable file: begin a new one, so that this and later events are kept
						Logger.error("failed to load stored events, starting a new file");
						FileUtil.delete(fp.getAbsolutePath());
						this.createFilePath();
						fp = this.getFile();
						array = new JSONArray();
					}
				}
			} else{
				// 文件刚创建
				array = new JSONArray();
			}
			
			try{
				JSONObject object = event.toJson();
				array.put(object);
				Logger.debug("store event " + object.toString() );
				EventStorage.writeFile(fp, ZipUtil.compress(array.toString()));
			} catch(Exception e){
				e.printStackTrace();
				Logger.error("storage json failed for get event json failed");
			}
		} catch(Exception e){
			e.printStackTrace();
			Logger.error("failed to storage event");
		}
	}
	
	/**
	 * Appends to the caller's list; adds nothing when the category directory does not exist.
	 */
	public void listFiles( List<String> files ){
		String path = EventStorage.getCacheDir() + "/" + this.category;
		if(FileUtil.exists(path, true)){
			FileUtil.listFiles(
					new File(EventStorage.getCacheDir() + "/" + this.category), 
					files );
		}
	}
	
	public boolean isAbsent(){
		return !FileUtil.exists(this.filePath, false);
	}
	
	/**
	 * Returns the byte length, or -1 when the file cannot be created; calling it creates the file
	 * if absent.
	 */
	public long getFileSize(){
		long size = -1;
		File fp = this.getFile();
		if(fp == null){
			size = -1;
		} else{
			size = fp.length();
			Logger.debug( "store file size is " + size );
		}
		return size;
	}

	/**
	 * Two calls within the same millisecond give the same path.
	 */
	public void createFilePath(){
		long now = System.currentTimeMillis();
		this.filePath = EventStorage.getCacheDir() + "/" + this.category +
				"/" + now;
	}
	
	public File getFile(){
		File fp = null;
		
		try {
			if( !FileUtil.exists(this.filePath, false) ){
				if(!FileUtil.createFile(this.filePath)){
					Logger.debug("get file failed " + this.filePath);
					return fp;
				}
			}
		} catch (IOException e) {
			Logger.error("make cache file failed, file name : " + 
					this.filePath);
			return fp;
		}
		
		fp = new File(this.filePath);
		return fp;
	}

	public String getFilePath(){
		return this.filePath;
	}
}
