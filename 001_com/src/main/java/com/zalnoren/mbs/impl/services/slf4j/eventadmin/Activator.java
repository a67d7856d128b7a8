package com.zalnoren.mbs.impl.services.slf4j.eventadmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * OSGi compliant activator for the OSGi/slf4j event administration
 * routine.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	
	// the LDAP filter by which both the zalnoren private LogReaderService
	// and the EventAdmin are being tracked
	private static final String FILTER = new StringBuilder()
		.append("(|")
			.append('(').append(Constants.OBJECTCLASS).append('=')
			.append(LogReaderService.class.getName())
		.append(')')
			.append('(').append(Constants.OBJECTCLASS).append('=')
			.append(EventAdmin.class.getName())
		.append(')')
		.append(')')
	.toString();

	//system context
	private BundleContext context;
	
	//service tracker used in order to retrieve 
	//the zalnoren private LogReaderService and the EventAdmin
	private ServiceTracker tracker;
	
	//service tracker in order to perform filtration from the LR listener perspective
	private ServiceTracker handlers;
	
	// variables where the tracked services are being stored
	private ServiceReference refLog;
	private ServiceReference refEvent;
	private LogReaderService log;
	private EventAdmin event;
	
	//log dispatcher 
	private LogReDispatcher dispatcher;
	
	/**
	 * @param context system bundle context
	 * @throws Exception 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(final BundleContext context) throws Exception {
		
		this.context = context;
		
		//start tracking event handlers
		this.handlers = new ServiceTracker(
				this.context, EventHandler.class.getName(), null);
		// The handler tracker is opened first because the dispatcher, created from the other
		// tracker's callbacks, queries it.
		this.handlers.open();
		
		//start tracking the log reader service and the event administration 
		this.tracker = new ServiceTracker(this.context, 
				this.context.createFilter(FILTER), this);
		this.tracker.open();
	}

	/**
	 * @param context system bundle context
	 * @throws Exception 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		
		//stop tracking the log reader service and the event administration 
		if(null != this.tracker) {
			this.tracker.close();
			this.tracker = null;			
		}
		
		//stop tracking event handlers
		if(null != this.handlers) {
			this.handlers.close();
			this.handlers = null;			
		}				
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(
	 *     org.osgi.framework.ServiceReference)
	 */
	public synchronized Object addingService(final ServiceReference reference) {

		// One tracker serves both service types, so the type is decided here by instanceof rather
		// than by which reference arrived.
		final Object service = this.context.getService(reference);
		
		//zalnoren private log reader service
		if(null == this.log && service instanceof LogReaderService) {
			this.log = (LogReaderService)service;
			this.refLog = reference;
		}
		
		//event administration service
		if(null == this.event && service instanceof EventAdmin) {
			this.event = (EventAdmin)service;
			this.refEvent = reference;
		}
		
		//create the log dispatcher
		if(null == this.dispatcher && null != this.log && null != this.event) {
			this.dispatcher = new LogReDispatcher(this.event, this.handlers);
			this.log.addLogListener(this.dispatcher);			
		}
		
		return service;		
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(
	 *     org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		//implementation is not required	
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(
	 *     org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public synchronized void removedService(final ServiceReference reference,
			final Object service) {

		if(reference == this.refLog) {
			this.refLog = null;
		}
		
		if(reference == this.refEvent) {
			this.refEvent = null;
			this.event = null;
		}
		
		// The listener is detached when either service goes away, since it cannot post events
		// without both.
		if(null != this.dispatcher && 
				(null == this.refLog || null == this.refEvent)) {
			this.log.removeLogListener(this.dispatcher);
			this.dispatcher = null;
		}

		//forget the removed log reader service so a new one can be tracked
		if(null == this.refLog) {
			this.log = null;
		}

		// Every reference passed to removedService was obtained via getService in addingService,
		// so it is always released here.
		this.context.ungetService(reference);		
	}
}
