/*
 * Hands the tracked EventAdmin service to the WebSocketFactory when it appears, and clears it with
 * null when it disappears.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventAdminCustomizer implements ServiceTrackerCustomizer<EventAdmin, EventAdmin> {

	private final BundleContext bundleContext;

	private final WebSocketFactory webSocketFactory;

	private static final Logger LOGGER = LoggerFactory.getLogger(EventAdminCustomizer.class);

	public EventAdminCustomizer(BundleContext bundleContext,WebSocketFactory webSocketFactory) {
		this.bundleContext=bundleContext;
		this.webSocketFactory=webSocketFactory;
	}

	/**
	 * Returning null for a missing service object keeps the tracker from tracking it; each
	 * non-null EventAdmin overwrites whatever the factory held before.
	 */
	@Override
	public EventAdmin addingService(ServiceReference<EventAdmin> reference) {
		EventAdmin eventAdmin = bundleContext.getService(reference);
		if (eventAdmin == null) {
			LOGGER.warn("EventAdmin service is null");
			return null;
		}
		webSocketFactory.setEventAdmin(eventAdmin);
		LOGGER.info("EventAdmin service is up");
		return eventAdmin;
	}

	@Override
	public void modifiedService(ServiceReference<EventAdmin> reference, EventAdmin service) {
		//nothing to be implemented
	}

	@Override
	public void removedService(ServiceReference<EventAdmin> reference, EventAdmin service) {
		LOGGER.info("EventAdmin service is down");
		// Clears the factory's reference no matter which tracked EventAdmin was removed.
		webSocketFactory.setEventAdmin(null);
	}
}
