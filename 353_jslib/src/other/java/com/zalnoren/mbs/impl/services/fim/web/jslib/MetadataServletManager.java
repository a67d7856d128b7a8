/*
 * Tracks HttpService and FunctionalItemHelper services through one OR filter and keeps a
 * JSONMetadataServlet registered while one of each is held. The first service of each kind is
 * kept; when that completes the pair, a servlet is created and registered. When a held service
 * goes away, another tracked service of the same kind is looked up: a new HttpService gets a new
 * servlet, a new helper is handed to the existing servlet, and otherwise the servlet is
 * unregistered. Field changes happen under lock, while servlet register and unregister calls run
 * outside it.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Manages registration/unregistration of a Metadata web servlet upon availability of a <code>HttpService</code> and a <code>FunctionalItemHelper</code> service
 */
public class MetadataServletManager extends ServiceTracker
{
	/**
	 * Matches services registered under either interface: (|(objectClass=HttpService
	 * name)(objectClass=FunctionalItemHelper name)).
	 */
	private static final String FILTER = new StringBuilder().append("(|")
			.append('(').append(Constants.OBJECTCLASS).append('=').append(HttpService.class.getName()).append(')')
			.append('(').append(Constants.OBJECTCLASS).append('=').append(FunctionalItemHelper.class.getName()).append(')')
			.append(')').toString();
	
	/**
	 * Guards httpService, helper and servlet.
	 */
	private final Object lock = new Object();
	private HttpService httpService;
	private FunctionalItemHelper helper;
	private JSONMetadataServlet servlet;

	public MetadataServletManager(BundleContext context) throws InvalidSyntaxException
	{
		super(context, context.createFilter(FILTER), null);
	}

	@Override
	public Object addingService(ServiceReference reference)
	{
		// The reference obtained here is released by ungetService in removedService; returning the
		// service makes the tracker keep it.
		Object service = context.getService(reference);
		JSONMetadataServlet lServlet = null;
		synchronized (lock)
		{
			boolean serviceAdded = false;
			if (service instanceof HttpService)
			{
				if (httpService == null)
				{
					httpService = (HttpService) service;
					serviceAdded = true;
				}
			}
			else
			{
				if (helper == null)
				{
					helper = (FunctionalItemHelper) service;
					serviceAdded = true;
				}
			}
			// A servlet is created only when this call completed the pair and none exists yet;
			// further services of a kind already held are tracked but unused until a removal.
			if (serviceAdded && servlet == null && httpService != null && helper != null)
			{
				lServlet = new JSONMetadataServlet(context);
			}
		}
		if(lServlet != null){
			registerServlet(lServlet, httpService);
		}
		return service;
	}

	/**
	 * Rechecks under the lock because, between creation and this call, another thread may have
	 * registered a servlet, lost the helper or replaced the HttpService; in those cases the new
	 * servlet is dropped unregistered. A failing register is only logged, and this.servlet stays
	 * set.
	 */
	private void registerServlet(JSONMetadataServlet servlet, HttpService httpService)
	{
		if(httpService == null){
			return;
		}
		synchronized(lock){
			if (this.servlet != null || helper == null){
				return;
			}
			if (this.httpService != httpService){
				return;
			}
			this.servlet = servlet;
			servlet.setHelper(helper);
		}
		try
		{
			servlet.register(httpService);
		}
		catch (Exception e)
		{
			Activator.logError(e.getMessage(), e);
		}
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service)
	{}

	@Override
	public void removedService(ServiceReference reference, Object service)
	{
		JSONMetadataServlet lServlet = null;
		JSONMetadataServlet nServlet = null;
		synchronized (lock)
		{
			// Losing the HttpService always drops the current servlet; a new one is built only if
			// another HttpService is tracked and a helper is held.
			if (httpService == service)
			{
				lServlet = servlet;
				httpService = getService(HttpService.class);
				servlet = null;
				if (httpService != null && helper != null)
				{
					nServlet = new JSONMetadataServlet(context);
				}
			}
			else if (helper == service)
			{
				// A replacement helper is given to the running servlet; without one, or with no
				// servlet, the servlet is cleared and unregistered below.
				helper = getService(FunctionalItemHelper.class);
				if (helper != null && servlet != null)
				{
					servlet.setHelper(helper);
				}
				else
				{
					lServlet = servlet;
					servlet = null;
				}
			}
		}
		if (lServlet != null){
			lServlet.unregister();
		}
		if(nServlet != null){
			registerServlet(nServlet, httpService);
		}
		context.ungetService(reference);
	}

	/**
	 * Returns the first tracked service whose class is assignable to clazz, or null when none is
	 * tracked.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getService(Class<T> clazz)
	{
		Object[] services = getServices();
		if (services != null)
		{
			for (Object service : services)
				if (clazz.isAssignableFrom(service.getClass()))
					return (T) service;
		}
		return null;
	}
}
