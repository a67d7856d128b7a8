/*
 * Contract for a consumer that is started, fed handler-and-event pairs, then stopped.
 */
package com.welvera.utils.events;

import org.osgi.service.event.Event;

public interface EventConsumer {

	void start();
	
	void queue(final AbstractAsyncEventHandler eventHandler, Event event);
	
	void stop();
	
}
