package com.valnetec.analyse;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

// The event worker: a thread whose handler hands each message to the EventManager.
public final class EventHandlerHolder {

	private static Handler handler = null;

	/** The worker's handler; the first call starts the worker, which begins with message 0 (init). */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread("analyse-events");
			thread.start();
			handler = new Handler(thread.getLooper(), new Handler.Callback() {
				public boolean handleMessage(Message message) {
					EventManager.getInstance().handleMessage(message);
					return true;
				}
			});
			// 0: worker thread init
			handler.sendEmptyMessage(0);
		}
		return handler;
	}
}
