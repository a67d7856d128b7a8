package com.zalnoren.mbs.services.media;

/**
 * A media plug-in that reports its events to an {@link EventSender}.
 */
public interface EventPlugin {

	/** Sets the receiver of this plug-in's events. */
	void setEventSender(EventSender eventSender);
}
