/*
 * Single entry point to which AbstractAsyncEventHandler hands events for deferred treatment.
 */
package com.welvera.utils.events;

import org.osgi.service.event.Event;

public interface EventConsumerManager {

	void queue(AbstractAsyncEventHandler eventHandler, Event event);
	
}
