package com.zalnoren.mbs.impl.framework.log.redirect;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.log.buffer.BufferedLogger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Starts framework logger redirection to OSGi Log Service.
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	
	/**
	 * Synchronization lock for switching framework logger dispatching target.
	 */
	private final Object lock = new Object();
	
	/**
	 * The bundle's context.
	 */
	private BundleContext bc;
	
	/**
	 * Tracker for Log Service.
	 */
	private ServiceTracker logServiceTracker;
	
	/**
	 * Currently used Log Service instance.
	 */
	private LogService logService;
	
	/**
	 * Reference to Framework Access service.
	 */
	private ServiceReference fwAccessSRef;
	
	/**
	 * Framework logger.
	 */
	private BufferedLogger fwBuffLogger;

	/**
	 * Applies all logic needed to bind framework logger with Log Service.
	 */
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;

		fwAccessSRef = bc.getServiceReference(FrameworkAccess.class.getName());
		FrameworkAccess fwAccess = null;
		if (fwAccessSRef != null) {
			fwAccess = (FrameworkAccess) bc.getService(fwAccessSRef);
		}
		// Both a missing reference and a service that is no longer available end here, so start
		// fails and no tracker is opened.
		if (fwAccess == null) {
			throw new IllegalStateException("Framework Access service is missing!");
		}
		Logger fwLogger = fwAccess.getFrameworkLogger();
		// Redirection needs the buffered logger's dispatcher hook; any other logger type fails
		// start.
		if (!(fwLogger instanceof BufferedLogger)) {
			throw new IllegalStateException("Buffered framework logger is required.");
		}
		fwBuffLogger = (BufferedLogger) fwLogger;
		
		logServiceTracker = new ServiceTracker(bc, LogService.class.getName(), this);
		logServiceTracker.open();
	}
	
	/**
	 * Undoes the binding between framework logger and Log Service.
	 */
	public void stop(BundleContext bc) throws Exception {
		// Closing the tracker first calls removedService for each tracked service while
		// fwBuffLogger is still set.
		logServiceTracker.close();
		logServiceTracker = null;
		
		bc.ungetService(fwAccessSRef);
		fwAccessSRef = null;
		fwBuffLogger = null;
		
		this.bc = null;
	}

	/**
	 * Sets <code>BufferedLoggerDispatcher</code> to dispatch framework logging to
	 * the newly arrived Log Service.
	 */
	public Object addingService(ServiceReference serviceRef) {
		Object service = bc.getService(serviceRef);
		LogService logServiceLocal = null;
		// Only the first Log Service to arrive becomes the target; later arrivals are tracked but
		// ignored until the current one is removed.
		synchronized (lock) {
			if (logService == null) {
				logService = (LogService) service;
				logServiceLocal = logService;
			}
		}
		// The dispatcher is injected outside the lock so the logger call never runs while the lock
		// is held.
		if (logServiceLocal != null) {
			injectDispatcher(logServiceLocal);
		}
		return service;
	}

	/**
	 * If the removed service is currently used for framework logging: assign
	 * framework logging to next available Log Service; otherwise: do nothing.
	 */
	public void removedService(ServiceReference serviceRef, Object service) {
		LogService logServiceLocal = null;
		boolean injectDispatcher = false;
		synchronized (lock) {
			// The tracker has already dropped this reference, so getService() returns another
			// tracked Log Service or null when none is left.
			if (logService == service) {
				logService = (LogService) logServiceTracker.getService();
				logServiceLocal = logService;
				injectDispatcher = true;
			}
		}
		// Injection also runs when no replacement exists, passing null to detach the logger from
		// the departed service.
		if (injectDispatcher) {
			injectDispatcher(logServiceLocal);
		}
	}

	/**
	 * Does nothing.
	 */
	public void modifiedService(ServiceReference serviceRef, Object service) {
		// empty
	}
	
	/**
	 * Creates dispatcher for specified Log Service and injects it into framework
	 * logger.
	 * 
	 * @param logService Log Service
	 */
	private void injectDispatcher(LogService logService) {
		// A null dispatcher is set when no Log Service is available, so the framework logger is
		// never left pointing at a removed service.
		fwBuffLogger.setBufferedLoggerDispatcher(
			logService == null ? null: new LoggerDispatcher(logService)
		);
	}

}
