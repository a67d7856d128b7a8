/*
 * Shows an automation page in the web console only while an AutomationAdmin service exists. start
 * registers the page if such a service is already present and then listens for that service's
 * events. serviceChanged adds the page on registration when none is shown. It removes the page
 * only when the service it was created for is unregistering.
 */
package com.zalnoren.mbs.impl.services.automation.webconsole;

import com.zalnoren.mbs.services.automation.AutomationAdmin;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public final class Activator implements BundleActivator, ServiceListener
{
	/**
	 * Limits serviceChanged to events for services registered under the AutomationAdmin interface
	 * name.
	 */
	private static final String FILTER = "(objectClass=" + AutomationAdmin.class.getName() + ')';
	private BundleContext context;
	private SimpleWebConsolePlugin webConsolePlugin;
	private ServiceReference<AutomationAdmin> automationRef;

	public void start(BundleContext bc) throws Exception
	{
		// Kept so serviceChanged, which gets no context argument, can register the page later.
		this.context = bc;
		this.automationRef = bc.getServiceReference(AutomationAdmin.class);
		if (this.automationRef != null)
		{
			this.webConsolePlugin = new AutomationPlugin().register(bc);
		}
		bc.addServiceListener(this, FILTER);
	}

	public void stop(BundleContext bc) throws Exception
	{
		bc.removeServiceListener(this);
		// Null when no AutomationAdmin service ever appeared or the page was already removed.
		if (this.webConsolePlugin != null)
		{
			this.webConsolePlugin.unregister();
			this.webConsolePlugin = null;
		}
	}

	public synchronized void serviceChanged(ServiceEvent event)
	{
		switch (event.getType())
		{
		case ServiceEvent.REGISTERED:
			if (this.webConsolePlugin == null)
			{
				// Remembers which service the page belongs to, so another AutomationAdmin going
				// away leaves the page in place.
				this.automationRef = (ServiceReference<AutomationAdmin>) event.getServiceReference();
				this.webConsolePlugin = new AutomationPlugin().register(this.context);
			}
			break;
		case ServiceEvent.UNREGISTERING:
			if (this.webConsolePlugin != null && this.automationRef == event.getServiceReference())
			{
				this.webConsolePlugin.unregister();
				this.webConsolePlugin = null;
			}
			break;
		}
	}
}
