/*
 * Carries one event request from the caller to the event handler thread. The constructors record
 * name, label, properties, sync flag and the account info current at construction. run builds an
 * AnalyseEvent from them and posts it as message 1, which EventManager pairs, uploads or stores.
 * Callers set the public fields before run.
 */
package com.valnetec.analyse;

import android.os.Handler;
import android.os.Message;

import com.valnetec.analyse.game.CCAccount;

import java.util.Map;

import org.json.JSONObject;

public final class EventTask implements Runnable {

	private String eventName;
	private String label = "";
	private Map<String, Object> properties = null;
	private boolean sync = false;
	private JSONObject accountInfo = null;
	
	public  long duration = 0;
	public boolean isBegin = false;
	public boolean isEnd = false;
	public int  uploadMode = 0;
	
	EventTask( String name, String label,
			Map<String, Object> properties, boolean sync){
		this(name, label, sync);
		this.properties = properties;
	}
	
	private EventTask( String name, String label, boolean sync ){
		this(name, sync);
		this.label = label;
	}
	
	EventTask( String name, boolean sync ){
		this.eventName = name;
		this.sync = sync;
		CCAccount account = PrefUtil.getAccount();
		if( account != null ){
			this.accountInfo = account.getAccountInfo();
		}
	}
	
	@Override
	public final void run(){
		AnalyseEvent event = new AnalyseEvent(
				this.eventName, this.label, this.properties, 
				this.accountInfo, this.sync );
		
		event.duration = this.duration;
		event.isBegin = this.isBegin;
		event.isEnd = this.isEnd;
		
		Handler handler = EventHandlerHolder.getHandler();
		Message message = new Message();
		// 1: new event
		message.what = 1;
		message.obj = event;
		// Upload mode 0 lets EventManager upload directly; any other value sends the event to
		// storage.
		message.arg1 = this.uploadMode;
		handler.sendMessage(message);
	}
}
