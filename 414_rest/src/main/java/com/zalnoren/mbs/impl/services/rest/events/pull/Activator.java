package com.zalnoren.mbs.impl.services.rest.events.pull;

import com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions.LongPollingSubscriptionsManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the long-polling remote events bundle.
 */
public class Activator
		implements BundleActivator {

	private LongPollingSubscriptionsManager manager;

  public static boolean URI_COMPATIBILITY_ENCODING = false;
  
	/**
	 * Start the activator.
	 * 
	 * @param context
	 *            the bundle context
	 * @throws Exception
	 *             if an error prevents the activator to be started
	 */
	@Override
	public void start(BundleContext context) throws Exception {
	  // The flag is read once per bundle start and is false unless the system property is exactly
	  // "true", ignoring case; later changes to the property have no effect until restart.
	  URI_COMPATIBILITY_ENCODING = Boolean.getBoolean("mbs.webservices.rest.uri.compatibility.encoding");
		manager = new LongPollingSubscriptionsManager(context);
		manager.activate();
	}

	/**
	 * Stop the activator.
	 * 
	 * @param context
	 *            the bundle context
	 * @throws Exception
	 *             if an error prevents the activator to be stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Guards against stop being called when start failed before the manager was created, and
		// makes a repeated stop harmless.
		if (manager != null) {
			manager.deactivate();
			manager = null;
		}
	}
}
