/*
 * Registers a web console plugin while an HTTP service is present, and removes it when that
 * service goes away. start saves the context, checks for an HTTP service already registered, then
 * listens for HTTP service events. serviceChanged sends REGISTERED and UNREGISTERING events to
 * addingService and removedService, which track a single reference in refHTTP. webConsolePlugin
 * holds the registered plugin, so the plugin is not registered a second time until it has been
 * unregistered.
 */
package com.zalnoren.mbs.impl.services.peripheral.webconsole;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener
{
	private final static String HTTP_CLASS = HttpService.class.getName();
	private ServiceReference refHTTP;
	
	private final static String SERVICE_FILTER = "(objectClass=" + HTTP_CLASS + ')';
	
	private BundleContext bc;
	
	private SimpleWebConsolePlugin webConsolePlugin;
	
	public void start(final BundleContext context) throws InvalidSyntaxException
	{
		bc = context;
		
		// register the plug-in if the HTTP service is already available
		final ServiceReference ref = context.getServiceReference(HTTP_CLASS);
		// getServiceReference returns null when no HTTP service exists; isService then gives
		// false, refHTTP stays null and nothing is registered.
		addingService(ref);
		
		bc.addServiceListener(this, SERVICE_FILTER);
	}
	
	/**
	 * Unregister Web-Console plug-in 
	 */
	public void stop(final BundleContext context)
	{
		// Passing the tracked reference makes the ref == refHTTP check in removedService succeed,
		// so the plugin is unregistered before the listener is dropped.
		removedService(refHTTP);
		
		bc.removeServiceListener(this);
		bc = null;
	}
	
	public synchronized void serviceChanged(final ServiceEvent event) {
		switch (event.getType())
		{
			case ServiceEvent.REGISTERED:
				addingService(event.getServiceReference());
				break;
			case ServiceEvent.UNREGISTERING:
				removedService(event.getServiceReference());
				break;
		}
	}
	
	private synchronized void addingService(final ServiceReference ref)
	{
		// Only the first matching reference is kept; later HTTP service registrations leave
		// refHTTP unchanged, and registerServlet returns early because the plugin already exists.
		if (null == refHTTP &&
				isService(ref, HTTP_CLASS))
		{
			refHTTP = ref;
		}

		boolean registerServlet = (null != refHTTP);
		
		if (registerServlet)
		{
			registerServlet();
		}
	}
	
	private synchronized void removedService(final ServiceReference ref)
	{
		boolean unregisterServlet = false;
		
		// Identity comparison: only the unregistering of the tracked reference removes the plugin,
		// and events for any other HTTP service are ignored.
		if (ref == refHTTP)
		{
			refHTTP = null;
			unregisterServlet = true;
		}
		
		if (unregisterServlet)
		{
			unregisterServlet();
		}
	}
	
	private void registerServlet()
	{
		if (null != webConsolePlugin)
			return;
		
		webConsolePlugin = (new Plugin(bc)).register(bc);
	}
	
	private void unregisterServlet()
	{
		if (null != webConsolePlugin)
		{
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}
	}
	
	private static boolean isService(final ServiceReference ref, final String serviceName)
	{
		if(null != ref)
		{
			// The objectClass property lists the interface names the service was registered under,
			// and a match on any one of them counts.
			String[] classes = (String[])ref.getProperty(Constants.OBJECTCLASS);

			for (int i = 0, size = classes.length; i < size; i++)
			{
				if (serviceName.equals(classes[i]))
				{
					return true;
				}
			}
		}
		
		return false;
	}
}
