/*
 * Registers event handlers whose event filter follows zone membership. registerEventHandler
 * resolves the zone filter to devices through HomeZoneAdmin and keeps one EventHandlerRegistration
 * per handler in eventHandlers, creating it or updating it in place. handleEvent recomputes the
 * zone devices of every stored registration and pushes the new filters. HomeZoneAdmin is found
 * lazily through a ServiceTracker that uses this object as its customizer. All state is guarded by
 * the eventHandlers monitor, and after close no admin is returned, so handleEvent does nothing.
 */
package com.zalnoren.mbs.impl.services.hdm.util.event;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.util.event.ZoneUtility;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneAdmin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ZoneUtilityImpl implements ZoneUtility, EventHandler, ServiceTrackerCustomizer {
	private ServiceTracker zoneTracker;
	private HomeZoneAdmin homeZoneAdmin;
	private Map eventHandlers;
	private boolean isClosed;

	public ZoneUtilityImpl() {
		isClosed = false;
		eventHandlers = new HashMap(5);
		zoneTracker = null;
	}

	/**
	 * Not synchronized itself; each caller holds the eventHandlers lock. addingService may fill
	 * homeZoneAdmin while the tracker opens, so the result is null if no such service exists. A
	 * failed tracker creation closes this object, so later calls return null without retrying.
	 */
	private HomeZoneAdmin getHomeZoneAdmin() {
		if (isClosed) {
			return null;
		}
		if (zoneTracker == null) { // create ServiceTracker lazy
			try {
				zoneTracker = new ServiceTracker(Activator.bc, HomeZoneAdmin.class.getName(), this);
				zoneTracker.open();
			} catch (Throwable e) {
				Log.errorEvent(e.getMessage(), e);
				close();
			}
		}
		return homeZoneAdmin;
	}

	public void close() {
		synchronized (eventHandlers) {
			if (isClosed) {
				return;
			}
			if (zoneTracker != null) {
				zoneTracker.close();
				zoneTracker = null;
			}
			isClosed = true;
		}
	}

	public Object addingService(ServiceReference reference) {
		synchronized (eventHandlers) {
			if (isClosed) {
				return null;
			}
			// The service is kept only if it is a HomeZoneAdmin; otherwise null tells the tracker
			// not to track it.
			Object service = Activator.bc.getService(reference);
			if (service instanceof HomeZoneAdmin) {
				homeZoneAdmin = (HomeZoneAdmin)service;
				return homeZoneAdmin;
			}
			return null;
		}
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		synchronized (eventHandlers) {
			if (isClosed) {
				return;
			}
			if (service instanceof HomeZoneAdmin) {
				// Clearing the reference makes callers see no admin until addingService stores a
				// new one.
				homeZoneAdmin = null;
				Activator.bc.ungetService(reference);
			}
		}
	}

	public void handleEvent(Event event) {
		synchronized (eventHandlers) {
			HomeZoneAdmin zoneAdmin = getHomeZoneAdmin();
			if (zoneAdmin == null) {
				return;
			}
			// Each registration is recomputed; an InvalidSyntaxException from its zone filter
			// skips it and keeps its old filter, and any other failure is logged and the loop goes
			// on.
			for (Iterator iterator = eventHandlers.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry)iterator.next();
				EventHandlerRegistration eventHandlerReg = (EventHandlerRegistration)entry.getValue();
				try {
					eventHandlerReg.update(zoneAdmin.getHomeZonesDevices(eventHandlerReg.zoneFilter, eventHandlerReg.includeChildZones));
				} catch (InvalidSyntaxException e) {
					continue;
				} catch (Throwable e) {
					Log.errorEvent(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Registers the handler with the <code>EventConstants.EVENT_FILTER</code> property calculated from the
	 * <code>deviceFilter</code>, <code>zoneFilter</code> and <code>includeChildZones</code> arguments
	 */
	public void registerEventHandler(org.osgi.service.event.EventHandler handler,
		String[] topics, String deviceFilter, String zoneFilter, boolean includeChildZones)
		throws InvalidSyntaxException {
		if (handler == null) {
			Activator.throwIllegalArgumentException("null event handler", "event");
		}
		if (topics == null || topics.length == 0) {
			Activator.throwIllegalArgumentException("no event topics", "event");
		}
		synchronized (eventHandlers) {
			HomeZoneAdmin zoneAdmin = getHomeZoneAdmin();
			if (zoneAdmin == null) {
				Activator.throwRuntimeException("The HomeZoneAdmin is not available", "event");
			}
			if (deviceFilter != null) {
				// Validates the device filter first, so a bad filter throws InvalidSyntaxException
				// before anything is stored.
				Activator.bc.createFilter(deviceFilter); // check the content of deviceFilter
			}
			// Computed before the map is touched, so a failure here leaves an existing
			// registration unchanged.
			HomeDevice[] zoneDevices = zoneAdmin.getHomeZonesDevices(zoneFilter, includeChildZones);
			// Keyed by the handler, so registering the same handler again replaces its settings
			// rather than adding a second registration.
			EventHandlerRegistration eventHandlerReg = (EventHandlerRegistration)eventHandlers.get(handler);
			if (eventHandlerReg == null) {
				eventHandlerReg
					= new EventHandlerRegistration(handler, topics, deviceFilter, zoneFilter, includeChildZones);
				eventHandlers.put(handler, eventHandlerReg);
			} else {
				eventHandlerReg.update(topics, deviceFilter, zoneFilter, includeChildZones);
			}
			// false means the registration was never registered, so it is registered now with its
			// filter already set.
			if (!eventHandlerReg.update(zoneDevices)) {
				eventHandlerReg.register(Activator.bc);
			}
		}
	}

	public void unregisterEventHandler(org.osgi.service.event.EventHandler handler) {
		synchronized (eventHandlers) {
			// Removed first; servReg is null only if the registration never reached register.
			EventHandlerRegistration eventHandlerReg = (EventHandlerRegistration)eventHandlers.remove(handler);
			if (eventHandlerReg != null && eventHandlerReg.servReg != null) {
				eventHandlerReg.servReg.unregister();
			}
		}
	}

}
