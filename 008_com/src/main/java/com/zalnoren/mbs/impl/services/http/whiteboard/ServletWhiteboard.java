/*
 * Bundle activator that wires OSGi service trackers for HTTP services, filter managers, servlets,
 * HTTP contexts and filters to a ServletRegistry and a FilterRegistry. Each tracker's customizer
 * gets the service, forwards add, modify and remove events to the matching registry, and releases
 * the service with ungetService on removal. The registries are built after the customizers are
 * created but before any tracker opens, because opening delivers already-registered services
 * straight into those callbacks. The bundle context is kept in a static field so package code can
 * reach it through getContext until stop clears it.
 */
package com.zalnoren.mbs.impl.services.http.whiteboard;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.util.ref.Log;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator class which implements the HTTP Whiteboard functionality.
 * Implements dynamic registration and unregistration of Servlets
 * and servlet filters.
 */
public class ServletWhiteboard implements BundleActivator
{
	/**
	 * The bundle context of the servlet whiteboard bundle.
	 */
	private static BundleContext context;
	
	/**
	 * Class names used as the tracker filters; each tracker follows services published under
	 * exactly one of these names.
	 */
	private static final String HTTP_SERVICE_CLASS = HttpService.class.getName();
	private static final String FILTER_MANAGER_CLASS = FiltersManager.class.getName();
	private static final String SERVLET_CLASS = Servlet.class.getName();
	private static final String CONTEXT_CLASS = HttpContext.class.getName();
	private static final String FILTER_CLASS = Filter.class.getName();
	
	private Log log;
	
	/**
	 * The HTTP service tracker is also handed to both registries, which read its current services
	 * when registering servlets.
	 */
	private ServiceTracker httpServiceTracker;
	private ServiceTracker filterManagerTracker;
	private ServiceTracker servletTracker;
	private ServiceTracker contextTracker;
	private ServiceTracker filterTracker;
	
	private ServletRegistry servletRegistry;
	private FilterRegistry filterRegistry;
	
	/**
	 * Gets the bundle context of the Servlet whiteboard bundle.
	 * @return the bundle context
	 */
	static BundleContext getContext()
	{
		// Returns null before start runs and after stop.
		return context;
	}
	
	/**
	 * Activates the servlet whiteboard bundle.
	 * @param bundleContext the bundle context
	 */
	public void start(BundleContext bundleContext) throws Exception
	{
		// Set the static bundle context
		context = bundleContext;
		
		this.log = new Log(context);
		
		// Create a tracker for the HttpService class
		this.httpServiceTracker = new ServiceTracker(context, HTTP_SERVICE_CLASS, new ServiceTrackerCustomizer()
		{
			public Object addingService(ServiceReference reference)
			{
				HttpService service = (HttpService) context.getService(reference);
				servletRegistry.notifyNewHttpService(service);
				
				// The returned object is what the tracker stores and later passes to
				// removedService as the service argument.
				return service;
			}

			public void modifiedService(ServiceReference reference, Object service)
			{
			}

			public void removedService(ServiceReference reference, Object service)
			{
				// Servlets are unregistered from the departing HTTP service before this bundle
				// releases its reference to it.
				servletRegistry.notifyHttpServiceRemoved((HttpService) service);
				context.ungetService(reference);
			}
		});
		
		this.filterManagerTracker = new ServiceTracker(context, FILTER_MANAGER_CLASS, new ServiceTrackerCustomizer()
		{
			public Object addingService(ServiceReference reference)
			{
				FiltersManager manager = (FiltersManager) context.getService(reference);
				
				filterRegistry.notifyNewFilterManager(manager);
				
				return manager;
			}

			public void modifiedService(ServiceReference reference, Object service)
			{
				
			}

			public void removedService(ServiceReference reference, Object service)
			{
				// No longer tracking this filter manager
				filterRegistry.notifyFilterManagerRemoved(reference, (FiltersManager) service);
				context.ungetService(reference);
			}
		});
		
		// Create a tracker for Servlet services
		this.servletTracker = new ServiceTracker(context, SERVLET_CLASS, new ServiceTrackerCustomizer()
		{
			public Object addingService(ServiceReference reference)
			{
				// Obtain the alias property of the servlet;
				// servlets without an alias are ignored and logged
				if (reference.getProperty("alias") != null)
				{
					Servlet servlet = ((Servlet) context.getService(reference));
					servletRegistry.registerServlet(reference, servlet);
					
					return servlet;
				}
				
				// Only the presence of the alias is checked here; ServletRegistry.registerServlet
				// still rejects aliases not starting with a slash or ending with one.
				ServletWhiteboard.this.log.info("Ignoring Servlet service with id " + reference.getProperty("service.id") + " from bundle " +
					reference.getBundle().getSymbolicName() + ": No " + "alias" + " property specified");
				
				// Returning null makes the tracker drop this reference, so no modifiedService or
				// removedService call ever reaches the registry for it.
				return null;
			}

			public void modifiedService(ServiceReference reference, Object service)
			{
				// The registry unregisters and then re-registers the servlet, so changed
				// properties such as alias or init values take effect.
				servletRegistry.notifyServletModified(reference, (Servlet) service);
			}

			public void removedService(ServiceReference reference, Object service)
			{
				servletRegistry.unregisterServlet(reference);
				context.ungetService(reference);
			}
		});
		
		this.contextTracker = new ServiceTracker(context, CONTEXT_CLASS, new ServiceTrackerCustomizer()
		{
			public Object addingService(ServiceReference reference)
			{
				if (reference.getProperty("contextId") != null)
				{
					// Both registries are told so that servlets and filters delayed while waiting
					// for this contextId can now be registered.
					HttpContext httpContext = (HttpContext) context.getService(reference);					
					servletRegistry.notifyNewHttpContext(reference, httpContext);
					filterRegistry.notifyNewHttpContext(reference, httpContext);

					return httpContext;
				}
				
				ServletWhiteboard.this.log.info("Ignoring HttpContext service with id " + reference.getProperty("service.id") + " from bundle " +
					reference.getBundle().getSymbolicName() + ": No " + "contextId" + " property specified");
				
				return null;
			}

			public void modifiedService(ServiceReference reference, Object service)
			{
				// Each registry handles a modified context as a removal followed by an addition of
				// the same context.
				servletRegistry.notifyHttpContextModified(reference, (HttpContext) service);
				filterRegistry.notifyHttpContextModified(reference, (HttpContext) service);
			}

			public void removedService(ServiceReference reference, Object service)
			{
				// Servlets using this context are unregistered and put back on the delayed list
				// before the context service is released.
				servletRegistry.notifyHttpContextRemoved(reference, (HttpContext) service);
				filterRegistry.notifyHttpContextRemoved(reference, (HttpContext) service);
				context.ungetService(reference);
			}
		});
		
		this.filterTracker = new ServiceTracker(context, FILTER_CLASS, new ServiceTrackerCustomizer()
		{
			public Object addingService(ServiceReference reference)
			{
				Filter filter = (Filter) context.getService(reference);

				filterRegistry.registerFilter(reference, filter);
				return filter;
			}

			public void modifiedService(ServiceReference reference, Object service)
			{
				filterRegistry.notifyFilterModified(reference, (Filter) service);
			}

			public void removedService(ServiceReference reference, Object service)
			{
				filterRegistry.unregisterFilter(reference, (Filter) service);
				context.ungetService(reference);
			}
		});
		
		// Must run before the trackers open, since open() calls addingService for existing
		// services and the callbacks dereference these fields.
		this.servletRegistry = new ServletRegistry(context, httpServiceTracker);
		this.filterRegistry = new FilterRegistry(context, this.filterManagerTracker, this.httpServiceTracker);
		
		// Open the http service tracker to start the whiteboard
		this.httpServiceTracker.open();
		// The HTTP service tracker opened just above, so servlets found by the servlet tracker can
		// register with HTTP services that are already known; the context tracker opens last.
		this.filterManagerTracker.open();
		this.filterTracker.open();
		this.servletTracker.open();
		this.contextTracker.open();
	}

	/**
	 * Disables the servlet whiteboard bundle for the http service.
	 * @param bundleContext the bundle context
	 */
	public void stop(BundleContext bundleContext) throws Exception
	{
		// Closing a tracker calls removedService for each tracked service; servlets and contexts
		// close before the HTTP service tracker, so servlet unregistration still sees the tracked
		// HTTP services.
		contextTracker.close();
		servletTracker.close();
		filterTracker.close();
		httpServiceTracker.close();
		
		this.log.close();

		// Cleared so getContext returns null after the bundle stops.
		context = null;
	}
}
