/*
 * Routes analytics events on the thread that calls handleMessage. Case 0 loads the
 * upload-immediately preference and Config limits, then re-queues cached files. Case 1 pairs begin
 * and end events and either uploads at once or stores; case 2 stores events whose upload failed;
 * case 3 triggers EventUploader.uploadAll. Events with sync set go to the "h" storage and others
 * to "l", each with its own file-start time used to decide when a file is ready to upload.
 */
package com.valnetec.analyse;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventManager {
	
	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static EventManager instance = null;
	private EventStorage highStorage = null;
	private EventStorage lowStorage = null;
	/**
	 * Begin events waiting for their matching end, keyed by event name; a second begin with the
	 * same name replaces the first.
	 */
	private Map<String, AnalyseEvent> pendingEvents = new HashMap<String, AnalyseEvent>();
	/**
	 * Start times in ms of the current "l" and "h" files, set when storeEvent finds the file not
	 * yet on disk.
	 */
	private long lastLowTime = 0;
	private long lastHighTime = 0;
	private boolean uploading = false;
	private long uploadTime = 0;
	private boolean uploadImmediately = false;
	
	public static EventManager getInstance(){
		if(instance == null){
			instance = new EventManager();
		}
		return instance;
	}
	
	private void storeEvent(AnalyseEvent event){
		EventStorage storage = null;
		long lastTime = 0;
		
		if(event.sync){
			storage = this.getHighStorage();
			lastTime = lastHighTime;
		} else{
			storage = this.getLowStorage();
			lastTime = lastLowTime;
		}
		
		if( storage != null ){
			// createFilePath only names a file, so the storage is absent right after a rollover or
			// at start; the first event into the new file restarts the age clock here.
			if(storage.isAbsent()){
				lastTime = System.currentTimeMillis();
				if(event.sync){
					lastHighTime = lastTime;
				} else{
					lastLowTime = lastTime;
				}
			}
			
			// Path taken before any rollover, so the upload gets the file that just received this
			// event.
			String filePath = storage.getFilePath();
			Logger.debug( "storage event " + event.eventName + " to file " + filePath );
			storage.storeEvent(event);
			
			// Rolls over when the file's byte length reaches Config.getMaxCount or its age exceeds
			// the interval in seconds; with an interval of 60, a file started 61000 ms ago is
			// sent.
			if(storage.getFileSize() >= Config.getMaxCount() ||
					( (System.currentTimeMillis() - lastTime) > 
					  Config.getUploadInterval() * 1000)){
				// 当前文件 切换 下一个文件
				storage.createFilePath();
				Logger.debug("storage " + filePath + " need upload");
				EventUploader.upload(filePath, event.sync);
			}
		} else{
			Logger.error("failed to get storage");
		}
	}
	
	private  EventStorage getHighStorage(){
		if(this.highStorage == null){
			this.highStorage = new EventStorage("h");
		}
		return this.highStorage;
	}
	
	private EventStorage getLowStorage(){
		if(this.lowStorage == null){
			this.lowStorage = new EventStorage("l");
		}
		return this.lowStorage;
	}
	
	/**
	 * Stores the time under the lock and posts an upload message carrying it; case 3 later sets it
	 * back to 0.
	 */
	public final void setUploadTime( long time ){
		synchronized(this){
			this.uploadTime = time;
		}
		// 3: upload message
		UploadMessage message = new UploadMessage(3);
		message.setUploadTime(this.uploadTime);
		MessageDispatcher.send(message);
	}
	
	public final void handleMessage(Message message){
		switch(message.what){
		case 0: // worker thread init
		{
			String setting = 
					PrefUtil.getString( AppInfo.getContext(), "coco_uploadimm" );
    		if(setting != null && 
    				setting.toLowerCase().equals("true")){
    			uploadImmediately = true;
    		}
			Logger.debug("Execute thread init");
			Config.init();
			List<String> files = new ArrayList<String>();
			// Cached files of the sync storage are all re-uploaded, whatever their age.
			this.getHighStorage().listFiles(files);
			for(int i=0; i<files.size(); i++){
				EventUploader.upload(files.get(i), true);
			}
			
			files = new ArrayList<String>();
			this.getLowStorage().listFiles(files);
			long now = System.currentTimeMillis();
			for(int i=0; i<files.size(); i++){
				long createdTime = 0;
				// File names are creation times in ms; a name that is not a number gets the file
				// deleted.
				String timestamp = files.get(i).
						substring(files.get(i).lastIndexOf("/")+1);
				try{
					createdTime = Long.parseLong(timestamp);
				} catch(Exception e){
					Logger.debug("file error ：" + files.get(i));
					FileUtil.delete(files.get(i));
					continue;
				}
				// Age in whole seconds: a file made 600000 ms ago gives 600 and is dropped when
				// Config.getDiscardSeconds is below 600.
				long discard = (now - createdTime) / 1000;
				if( discard > Config.getDiscardSeconds() ){
					Logger.debug("file " + files.get(i) + " need to discard");
					// 丢弃超时的缓存
					FileUtil.delete(files.get(i));
				} else{
					EventUploader.upload(files.get(i), false);
				}
			}
			break;
		}
		case 1: // new event
		{
			AnalyseEvent event = (AnalyseEvent)message.obj;
			if(event.isBegin){
				if(this.pendingEvents.get(event.eventName) != null){
					this.pendingEvents.remove(event.eventName);
				}
				this.pendingEvents.put(event.eventName, event);
				break;
			}else if(event.isEnd){
				// An end event with no pending begin is dropped.
				AnalyseEvent pendEvent = this.pendingEvents.get(event.eventName);
				if(pendEvent == null){
					break;
				}
				// Duration is end time minus begin time, e.g. 1000 and 4500 give 3500, and the
				// begin event is what gets sent on.
				pendEvent.duration = event.timestamp - pendEvent.timestamp;
				event = pendEvent;
				this.pendingEvents.remove(event.eventName);
			}
			
			// arg1 is the EventTask upload mode; only mode 0 may upload directly, on any network
			// when uploadImmediately is set, otherwise only on wifi.
			if( message.arg1 == 0 && uploadImmediately &&
					NetworkUtil.getNetworkType() != "none" ){
				Logger.debug("upload event directly");
				EventUploader.upload(event);
			} else if(message.arg1 == 0 && NetworkUtil.getNetworkType() == "wifi"){
				Logger.debug("upload event directly");
				EventUploader.upload(event);
			} else{
				this.storeEvent(event);
			}
			break;
		}
		case 2: // event upload failed
		{
			Logger.debug("event upload failed, save it");
			this.storeEvent((AnalyseEvent)message.obj);
			break;
		}
		case 3: // upload stored events
		{
			Logger.debug("execute upload message");
			// Cleared under the same lock that setUploadTime uses.
			synchronized(this){
				this.uploading = false;
				this.uploadTime = 0;
			}
			EventUploader.uploadAll();
			break;
		}
		}
	}
}
