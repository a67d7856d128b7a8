package com.zalnoren.mbs.services.media;

/**
 * Receives the events of a media plug-in and passes them on (to the listeners of a player).
 */
public interface EventSender {

	/** Sends the event, e.g. "closed", with its data. */
	void sendEvent(String event, Object data);
}
