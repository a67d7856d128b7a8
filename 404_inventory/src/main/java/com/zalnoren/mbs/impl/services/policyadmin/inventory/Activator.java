/*
 * Publishes a Felix inventory printer that reports Policy Admin state, backed by a service tracker
 * following whichever PolicyAdmin service is present. start opens the tracker before registering
 * the printer, so the printer can query it as soon as it is visible.
 */
package com.zalnoren.mbs.impl.services.policyadmin.inventory;

import com.zalnoren.mbs.services.policy.PolicyAdmin;

import java.util.Hashtable;

import org.apache.felix.inventory.InventoryPrinter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	private ServiceRegistration<InventoryPrinter> reg;
	private ServiceTracker<PolicyAdmin, PolicyAdmin> tracker;

	public void start(BundleContext context) throws Exception {
		tracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, null);
		tracker.open();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(InventoryPrinter.NAME, InventoryImpl.NAME);
		props.put(InventoryPrinter.TITLE, InventoryImpl.TITLE);
		reg = context.registerService(InventoryPrinter.class, new InventoryImpl(tracker), props);		
	}

	public void stop(BundleContext context) throws Exception {
		// The null checks and resets let stop cope with a start that failed midway or a repeated
		// call.
		if (null != reg) {
			reg.unregister();
			reg = null;
		}
		if (null != tracker) {
			tracker.close();
			tracker = null;
		}	
	}

}
