package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * HDMAdapter activator class. Implements methods {@link #start(BundleContext)} and {@link #stop(BundleContext)}.
 */
public final class Activator implements BundleActivator {
	
	private Context context;
	
	/**
	 * Called when this bundle is started so the Framework can perform the bundle specific activities.
	 * 
	 * @param bundleContext the execution context of the bundle being started
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// The Context opens all service trackers in its constructor, so tracked services may be
		// delivered before this assignment completes.
		this.context = new Context(bundleContext);
	}

	/**
	 * Called when this bundle is stopped so the Framework can perform the bundle specific activities.
	 * 
	 * @param bundleContext the execution context of the bundle being stopped
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Closing the context releases trackers and unregisters the protocol adapter; stop must
		// not run before start, or context is null here.
		this.context.close();
		this.context = null;
	}

}
