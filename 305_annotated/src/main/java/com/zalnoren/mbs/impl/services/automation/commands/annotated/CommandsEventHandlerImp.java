/*
 * Registers an event handler for operation-executed events that match a caller-supplied filter. It
 * records whether any such event has arrived and wakes one thread waiting on this object.
 */
package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class CommandsEventHandlerImp implements EventHandler {

	private final ServiceRegistration<EventHandler> registration;
	/**
	 * Never reset, so after the first matching event it stays true.
	 */
	private boolean eventRecieved = false;

	@SuppressWarnings("unchecked")
	public CommandsEventHandlerImp(BundleContext context, String filter) {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
		// Hashtable rejects null values, so the filter must not be null.
		properties.put(EventConstants.EVENT_FILTER, filter);

		registration = (ServiceRegistration<EventHandler>) context.registerService(EventHandler.class.getName(), this, properties);
	}

	@Override
	public void handleEvent(Event event) {
		// notify requires holding this object's monitor, which is why the flag is set and the
		// waiter woken inside the synchronized block.
		synchronized (this) {
			eventRecieved = true;
			this.notify();
		}
	}

	public void unregister() {
		registration.unregister();
	}

	public boolean isEventRecieved() {
		return eventRecieved;
	}

}
