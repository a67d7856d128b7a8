/*
 * Makes the log-file web console plugin available only while both an HttpService and a
 * RemoteLogReader are present. One OR filter selects both service kinds: start scans the services
 * already registered, then listens for later registrations and unregistrations. The first
 * reference of each kind is kept. Once both slots are filled, one plugin is created and
 * registered. When either kept reference goes away, the plugin is unregistered and that slot is
 * cleared.
 */
package com.zalnoren.mbs.impl.services.osgi.web.console.logdnl;

import com.zalnoren.mbs.services.log.RemoteLogReader;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener, Constants
{
	private static final String HTTP_CLASS = HttpService.class.getName();
	private static final String FILTER_TEMPLATE = "(|(objectClass=" + HTTP_CLASS +
												 ")(objectClass=" + RemoteLogReader.class.getName() + "))";
	private ServiceReference refHTTP, refRemote;
	private HttpService http;
	private RemoteLogReader remote;
	private BundleContext bc;
	private SimpleWebConsolePlugin webConsolePlugin;

	public final void start(BundleContext context) throws Exception
	{
		bc = context;
		// A null class name with a filter returns null when nothing matches, so the loop guards
		// against null. The scan runs before the listener is added.
		ServiceReference[] refs = context.getServiceReferences((String)null, FILTER_TEMPLATE);
		for (int i = 0; refs != null && i < refs.length; i++)
			addingService(refs[i]);
		bc.addServiceListener(this, FILTER_TEMPLATE);
	}

	public final void stop(BundleContext context) throws Exception
	{
		// If a slot is already empty, a null reference equals it; that case only clears fields
		// that are already null.
		removedService(refHTTP);
		removedService(refRemote);
		bc.removeServiceListener(this);
		bc = null;
	}

	/**
	 * Synchronized so that listener callbacks do not interleave while the reference slots are read
	 * and written.
	 */
	public synchronized void serviceChanged(ServiceEvent event)
	{
		switch (event.getType())
		{
			case ServiceEvent.REGISTERED:
				addingService(event.getServiceReference());
				break;

			case ServiceEvent.UNREGISTERING:
				removedService(event.getServiceReference());
				break;

			default:
				break;
		}
	}

	private final void addingService(ServiceReference ref)
	{
		// The two checks are independent, so one reference whose objectClass lists both interfaces
		// fills both slots. A further service of a kind already held is ignored.
		if (refHTTP == null && isService(ref, HTTP_CLASS))
		{
			refHTTP = ref;
			http = (HttpService)bc.getService(refHTTP);
		}

		if (refRemote == null && isService(ref, RemoteLogReader.class.getName()))
		{
			refRemote = ref;
			remote = (RemoteLogReader)bc.getService(refRemote);
		}

		boolean registerServlet = refHTTP != null && refRemote != null;
		
		// The null check keeps the plugin from being registered twice when another matching
		// service arrives.
		if (registerServlet && null == webConsolePlugin)
		{
			webConsolePlugin = new WebConsolePlugin(remote);
			webConsolePlugin.register(bc);
		}
	}

	private final void removedService(ServiceReference ref)
	{
		// A reference that matches neither slot leaves this false, so unregistering a service that
		// was never kept does not remove the plugin. A slot is refilled only by a later REGISTERED
		// event, not from services that are already registered.
		boolean unregisterServlet = false;
		if (ref == refHTTP)
		{
			refHTTP = null;
			http = null;
			unregisterServlet = true;
		}

		if (ref == refRemote)
		{
			refRemote = null;
			remote = null;
			unregisterServlet = true;
		}
		
		if (unregisterServlet && null != webConsolePlugin)
		{
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}
	}

	private static final boolean isService(ServiceReference ref, String serviceName)
	{
		// OBJECTCLASS comes from the implemented Constants interface. The framework sets this
		// property as a String array on every service.
		String[] classes = (String[])ref.getProperty(OBJECTCLASS);
		for (int i = 0, size = classes.length ; i < size; i++)
			if (serviceName.equals(classes[i]))
				return true;

		return false;
	}
}
