/*
 * Immutable pair of a handler and the event it must treat, so that one queued entry carries both
 * together.
 */
package com.welvera.utils.events;

import org.osgi.service.event.Event;

public class EventAndHandler {
	
	private final AbstractAsyncEventHandler handler;
	private final Event event;
	
	public EventAndHandler(final AbstractAsyncEventHandler aHandler, final Event aEvent) {
		this.handler = aHandler;
		this.event = aEvent;
	}

	public AbstractAsyncEventHandler getHandler() {
		return handler;
	}

	public Event getEvent() {
		return event;
	}

}
