/*
 * Bundle entry point that reads the URI encoding switch, then creates and activates the
 * long-polling subscription manager; stop deactivates the manager and drops it.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull;

import com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions.LongPollingSubscriptionsManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator { 

	private LongPollingSubscriptionsManager manager;
	
	/**
	 * Read by EventSubscriptionsRemoteService and LongPollingSubscriptionHandler when they build
	 * subscription hrefs, and set in start before the manager exists.
	 */
	public static boolean URI_COMPATIBILITY_ENCODING;
	
	@Override
	public void start(BundleContext context) throws Exception {
		URI_COMPATIBILITY_ENCODING = Boolean.getBoolean("mbs.webservices.rest.uri.compatibility.encoding");
		manager = new LongPollingSubscriptionsManager(context);
		manager.activate();		
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (manager!= null) {
			manager.deactivate();		
			manager = null;
		}
	}
}
