/*
 * Runs the subclass's event hook only while an on/off flag is set. The flag starts out true, and
 * activate and deactivate switch it.
 */
package com.welvera.txa100.device.eventhandler.impl.activator;

import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActivatableEventHandler extends AbstractAsyncEventHandler {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	private boolean isActivated = true;

	/**
	 * This method is synchronized, so one instance handles one event at a time.
	 */
	@Override
	public synchronized void doHandleEvent(final Event event) {
		
		if (isActivated) {
			handleEventIfActivated(event);
		}
		
	}

	public void activate() {
		isActivated = true;
	}

	public void deactivate() {
		isActivated = false;
	}
	
	protected abstract void handleEventIfActivated(final Event event);

}
