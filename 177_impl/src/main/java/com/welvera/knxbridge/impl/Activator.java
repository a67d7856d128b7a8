/*
 * Waits for an EventAdmin, a FunctionalItemAdminSpi and a KNX DataLink. Once all three are present
 * it builds a single KNXBridgeManager from them. It disposes that manager when any of the three
 * goes away or when the bundle stops. A single tracker with an OR filter passes every matching
 * service to keep, which fills each empty slot once and creates the manager when all three slots
 * are set. A second, static tracker gives the rest of the bundle a thread pool manager through
 * getThreadPoolManager.
 */
package com.welvera.knxbridge.impl;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	/**
	 * LDAP OR filter that matches a service registered under any of the three interface names, so
	 * one tracker and one customizer handle all three.
	 */
	private static final String FILTER = "(|("
			+ Constants.OBJECTCLASS
			+ "="
			+ FunctionalItemAdminSpi.class.getName()
			+ ")("
			+ Constants.OBJECTCLASS
			+ "="
			+ DataLink.class.getName()
			+ ")("
			+ Constants.OBJECTCLASS
			+ "="
			+ EventAdmin.class.getName()
			+ "))";
	private BundleContext context;
	/**
	 * Static so getThreadPoolManager works without an Activator instance; it is assigned in start
	 * and closed in stop, but never cleared.
	 */
	private static ServiceTracker<ThreadPoolManager, ThreadPoolManager> threadPoolManagerTracker;
	private ServiceTracker tracker;

	private FunctionalItemAdminSpi functionalAdminSpi;
	private DataLink knxDriver;
	private EventAdmin eventAdmin;
	private KNXBridgeManager knxBridgeManager;
	
	@Override
	public void start(BundleContext context) throws Exception {
		this.context = context;
		
		threadPoolManagerTracker = new ServiceTracker<ThreadPoolManager, ThreadPoolManager>(context,
				ThreadPoolManager.class, null);
		threadPoolManagerTracker.open();
		
		// Passing this as the customizer sends each matching service to addingService and
		// removedService, which use context, so context must be assigned before open runs.
		this.tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
		this.tracker.open();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (tracker != null)
			tracker.close();
		if (threadPoolManagerTracker != null)
			threadPoolManagerTracker.close();
		if (knxBridgeManager != null) {
			knxBridgeManager.dispose();
			knxBridgeManager = null;
		}
	}
	
	/**
	 * Returns null before start, and also when the tracker currently holds no thread pool manager.
	 */
	public static ThreadPoolManager getThreadPoolManager() {
		return threadPoolManagerTracker != null ? threadPoolManagerTracker.getService() : null;
	}

	@Override
	public Object addingService(ServiceReference reference) {
		Object service = context.getService(reference);
		keep(service);
		return service;
	}

	/**
	 * Only the first service of each type is kept; a second EventAdmin, for example, is still
	 * tracked but ignored here until the rescan in removedService gives it a chance.
	 */
	private void keep(Object service) {
		if (eventAdmin == null && service instanceof EventAdmin) {
			this.eventAdmin = (EventAdmin) service;
		} else if (functionalAdminSpi == null
				&& service instanceof FunctionalItemAdminSpi) {
			this.functionalAdminSpi = (FunctionalItemAdminSpi) service;
		} else if (knxDriver == null && service instanceof DataLink) {
			knxDriver = (DataLink) service;
		}

		if (knxBridgeManager == null && eventAdmin != null && knxDriver != null
				&& functionalAdminSpi != null) {
			knxBridgeManager = new KNXBridgeManager(context, functionalAdminSpi,
					knxDriver, eventAdmin);
		}
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {

	}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		boolean lost = true;
		if (this.eventAdmin == service) {
			this.eventAdmin = null;
		} else if (this.functionalAdminSpi == service) {
			this.functionalAdminSpi = null;
		} else if (knxDriver == service) {
			knxDriver = null;
		} else {
			lost = false;
		}

		// Losing any one of the three services tears the manager down; it is built again at once
		// from a tracked service of the same type, else when a replacement arrives.
		if (lost) {
			if (knxBridgeManager != null) {
				knxBridgeManager.dispose();
				knxBridgeManager = null;
			}
			// Rescans every service the tracker still holds so an ignored duplicate of the lost
			// type can fill the empty slot; services already kept pass through keep unchanged
			// because their slots are non-null.
			Object[] others = tracker.getServices();
			if (others != null) {
				for (Object other : others) {
					keep(other);
				}
			}
		}

		context.ungetService(reference);
	}
}
