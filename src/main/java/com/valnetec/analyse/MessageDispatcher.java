package com.valnetec.analyse;

final class MessageDispatcher {

	/** Delivers the message to the event worker at its upload time (at once when that has passed). */
	static void send(UploadMessage message) {
		long delay = Math.max(0, message.getUploadTime() - System.currentTimeMillis());
		EventHandlerHolder.getHandler().sendEmptyMessageDelayed(message.what, delay);
	}
}
