/*
 * Installs one PlatformFilter per ServletContextHelper service through the OSGi HTTP whiteboard. A
 * ServiceTracker on ServletContextHelper calls addingService for each helper, which registers a
 * new filter bound to that helper by its service id; removedService unregisters that filter again.
 * start and stop open and close the tracker. Closing the tracker removes every tracked helper,
 * which unregisters all filters registered here.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.context.ServletContextHelper;
import org.osgi.service.http.whiteboard.HttpWhiteboardConstants;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PlatformFiltersManager implements ServiceTrackerCustomizer<ServletContextHelper, ServiceRegistration<Filter>> {
	
	private final ServiceTracker<ServletContextHelper, ServiceRegistration<Filter>> httpContextsTracker;
	private final BundleContext bc;
	private final Servlet loginServlet;
	private final ServiceTracker<Object, Object> platformStateTracker;
	
    public PlatformFiltersManager(BundleContext bc, ServiceTracker<Object, Object> platformStateTracker, Servlet loginServlet) {
    	this.bc = bc;
    	this.platformStateTracker = platformStateTracker;
    	this.loginServlet = loginServlet;
    	// The manager is its own customizer, so the tracker's callbacks land in addingService and
    	// removedService.
    	this.httpContextsTracker = new ServiceTracker<ServletContextHelper, ServiceRegistration<Filter>>(bc, ServletContextHelper.class, this);
    }
    
    public void start() {
    	httpContextsTracker.open();
    }

    public void stop() {
    	httpContextsTracker.close();
    }

	public ServiceRegistration<Filter> addingService(ServiceReference<ServletContextHelper> reference) {		
		// The helper's service.id selects exactly that context. For example, id 42 gives the
		// filter the selector "(service.id=42)".
		Object serviceID = reference.getProperty(Constants.SERVICE_ID);
		
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(HttpWhiteboardConstants.HTTP_WHITEBOARD_FILTER_PATTERN, "/*");		
		properties.put(HttpWhiteboardConstants.HTTP_WHITEBOARD_CONTEXT_SELECT, "(service.id=" + serviceID + ")");
		// Only direct REQUEST dispatches are filtered, so forwards, includes and error dispatches
		// are not gated.
		properties.put(HttpWhiteboardConstants.HTTP_WHITEBOARD_FILTER_DISPATCHER, DispatcherType.REQUEST.name());
		
		// The tracker stores the returned registration and later hands it to removedService for
		// unregistering.
		return bc.registerService(Filter.class, new PlatformFilter(platformStateTracker, loginServlet), properties);
	}
	
	public void modifiedService(ServiceReference<ServletContextHelper> reference, ServiceRegistration<Filter> service) {
	}

	public void removedService(ServiceReference<ServletContextHelper> reference, ServiceRegistration<Filter> filterRegistration) {
		filterRegistration.unregister();
	}

}
