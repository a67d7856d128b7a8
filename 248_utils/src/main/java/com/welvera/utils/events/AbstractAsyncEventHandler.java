/*
 * Base for OSGi event handlers that pass each event to a bound EventConsumerManager for later
 * treatment, or call doHandleEvent directly on the delivering thread when none is bound. The bind
 * and unbind methods set and clear that reference, and unbind clears it only when given the
 * instance currently held.
 */
package com.welvera.utils.events;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permits an asynchronous event treatment. 
 */
@Component
public abstract class AbstractAsyncEventHandler implements EventHandler {
	
	private final Logger log = LoggerFactory.getLogger(AbstractAsyncEventHandler.class);
	/**
	 * Times are whole milliseconds and the check is strictly greater, so a handleEvent call
	 * lasting 51 ms or more is logged as a warning.
	 */
	private static final int ERROR_MAX_EVENT_TREATMENT_TIME_MS = 50;
	@Reference
	protected EventConsumerManager eventConsumerManager;
	
	public abstract void doHandleEvent(Event event);

	@Override
	public void handleEvent(Event event) {
		final long time = System.currentTimeMillis();

		// Copied to a local so that an unbind setting the field to null cannot strike between the
		// null check and the queue call.
		final EventConsumerManager eventConsumerManagerLocal = eventConsumerManager;
		if (eventConsumerManagerLocal != null) {
			eventConsumerManagerLocal.queue(this, event);
		} else {
			log.debug("no delegate handler for class {}", this.getClass());
			doHandleEvent(event);
		}

		final long eventHandlingDuration = System.currentTimeMillis() - time;
		if (eventHandlingDuration > ERROR_MAX_EVENT_TREATMENT_TIME_MS) {
			log.warn("Event handler " + this.getClass() + " treatment of event " + event + " lasted " + eventHandlingDuration
					+ " milliseconds.");
		}
	}
	
	protected void bindEventConsumerManager(final EventConsumerManager aEventConsumerManager) {
		eventConsumerManager = aEventConsumerManager;
	}

	protected void unbindEventConsumerManager(final EventConsumerManager aEventConsumerManager) {
		if (eventConsumerManager == aEventConsumerManager) {
			eventConsumerManager = null;
		}
	}

}
