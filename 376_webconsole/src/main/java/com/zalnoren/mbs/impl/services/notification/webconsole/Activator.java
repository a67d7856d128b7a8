package com.zalnoren.mbs.impl.services.notification.webconsole;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * The activator of the notification plugin of the Web Console.
 * 
 */
public class Activator implements BundleActivator, ServiceListener
{
	private static final String	HTTP_CLASS		= HttpService.class.getName();

	/**
	 * Filter over the Http service and the NAdmin service
	 */
	private static final String	SERVICE_FILTER	= "(|(objectClass="
														+ HTTP_CLASS
														+ ")"
														+ "("
														+ Constants.SERVICE_PID
														+ "="
														+ "NAdmin"
														+ "))";

	/**
	 * The bundle context used by the notification console plugin to track-and-register services necessary to operate
	 */
	private BundleContext		f_bundleContext;

	/**
	 * Variable used to track the HttpService
	 */
	private ServiceReference	refHTTP;

	/**
	 * Variable used to track the service with PID NAdmin
	 */
	private ServiceReference	refRemote;

	/**
	 * Follows the notification plugin that is registered
	 */
	private SimpleWebConsolePlugin	webConsolePlugin;

	/**
	 * Called by the framework when the bundle is started.
	 */
	public void start(BundleContext context) throws Exception
	{

		f_bundleContext = context;

		// early track the services
		ServiceReference[] refs = context.getServiceReferences((String) null, SERVICE_FILTER);
		// Services already registered before the listener is added get no REGISTERED event, so
		// they are picked up here; getServiceReferences returns null rather than an empty array
		// when nothing matches.
		for (int i = 0; ((refs != null) && (i < refs.length)); i++)
		{
			this.addingService(refs[i]);
		}
		// A service registered between the lookup above and this call produces no event and is not
		// tracked until it registers again.
		f_bundleContext.addServiceListener(Activator.this, SERVICE_FILTER);
	}

	/**
	 * Called by the framework when the bundle is stopped.
	 * @param context Bundle context.
	 */
	public void stop(BundleContext context) throws Exception
	{
		// Each call clears its reference and unregisters the plugin if it was present; a null
		// reference matches only a slot that is already null.
		removedService(refHTTP);
		removedService(refRemote);
		f_bundleContext.removeServiceListener(Activator.this);
		f_bundleContext = null;
	}

	/**
	 * A callback triggered by the framework to notify the component if any service it depends on is registered or
	 * unregistered
	 */
	public synchronized void serviceChanged(ServiceEvent event)
	{
		// MODIFIED events are ignored, so a service whose properties change to or from a match is
		// neither added nor removed.
		switch (event.getType())
		{
			case ServiceEvent.REGISTERED:
				addingService(event.getServiceReference());
				break;
			case ServiceEvent.UNREGISTERING:
				removedService(event.getServiceReference());
		}
	}

	/**
	 * Starts tracking given service
	 * @param ref service reference
	 */
	private final void addingService(ServiceReference ref)
	{
		Object pid = ref.getProperty(Constants.SERVICE_PID);
		// Only the first matching service of each kind is kept; further matches are ignored until
		// the tracked one goes away.
		if (this.refHTTP == null)
		{
			if (isService(ref, HTTP_CLASS))
			{
				refHTTP = ref;
			}
		}

		if (this.refRemote == null)
		{
			if ("NAdmin".equals(pid))
			{
				refRemote = ref;
			}
		}

		// The plugin is registered only while both the Http service and the NAdmin service are
		// tracked.
		boolean registerServlet = webConsolePlugin == null && refHTTP != null && refRemote != null;
		if (registerServlet)
		{
			registerServlet();
		}
	}

	/**
	 * Stops tracking given service
	 * @param ref service reference
	 */
	private final void removedService(ServiceReference ref)
	{
		boolean unregisterServlet = false;
		// References are compared by identity, so an unrelated or untracked service leaves the
		// plugin registered.
		if (ref == refHTTP)
		{
			refHTTP = null;
			unregisterServlet = true;
		}

		if (ref == refRemote)
		{
			refRemote = null;
			unregisterServlet = true;
		}

		if (unregisterServlet)
		{
			unregisterServlet();
		}
	}

	/**
	 * Registers the servelt itself in the web-server.
	 */
	private final synchronized void registerServlet()
	{
		// Registration can be reached from both start and serviceChanged, so a repeated call is a
		// no-op.
		if (webConsolePlugin != null)
		{
			return;
		}
		try
		{
			webConsolePlugin = (new Plugin()).register(f_bundleContext);
		}
		catch (Throwable t)
		{
			// On failure webConsolePlugin stays null, so the next matching REGISTERED event
			// retries registration.
			t.printStackTrace();
		}
	}

	/**
	 * Unregisters the servlet from the web-server.
	 */
	private final synchronized void unregisterServlet()
	{
		if (webConsolePlugin != null)
		{
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}
	}

	/**
	 * Checks whereas given service is related to specified class.
	 * @param ref service reference
	 * @param serviceName checking class.
	 * @return true if given service class is same as given one
	 */
	private static final boolean isService(ServiceReference ref, String serviceName)
	{
		// Every service carries objectClass as a String array, so this cast and length are taken
		// as given.
		String[] classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);
		for (int i = 0, size = classes.length; i < size; i++)
		{
			if (serviceName.equals(classes[i]))
			{
				return true;
			}
		}
		return false;
	}
}
