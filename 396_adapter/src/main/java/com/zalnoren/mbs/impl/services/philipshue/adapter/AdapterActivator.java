/*
 * Connects the Hue bridge manager service to the home device manager for as long as both are
 * present. Starting the bundle opens a service tracker for PhilipsHueBridgeManager. When that
 * service appears, it is wrapped in an AdapterImpl and registered as a HomeProtocolAdapter. When
 * the service goes away, the adapter is disposed and unregistered. Stopping the bundle closes the
 * tracker and then unregisters any registration still held.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* This class implements a simple bundle that manages an AdapterImpl.
*/
public class AdapterActivator implements BundleActivator, ServiceTrackerCustomizer<PhilipsHueBridgeManager, PhilipsHueBridgeManager> {
	private ServiceRegistration<?> adapterReg;
	private AdapterImpl hdmAdapter;
	private static final String MODULE = "[PhilipsHueAdapterActivator] ";
	private static ServiceTracker<PhilipsHueBridgeManager, PhilipsHueBridgeManager> driverHueTracker = null;
	private BundleContext context;
	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterActivator.class.getName());
	public void start(BundleContext context) throws Exception {
		this.context=context;
		// The context must be stored before open(), because open() can call addingService at once
		// for a manager that is already registered, and addingService reads this.context.
		driverHueTracker = new ServiceTracker(context,PhilipsHueBridgeManager.class,this);
		driverHueTracker.open();		
		LOGGER.info(MODULE + "PhilipsHue Adapter started");
	}

	public void stop(BundleContext context) throws Exception {
		if (driverHueTracker != null) {
			// close() calls removedService for each tracked manager, so the registration is
			// normally gone before the check below.
			driverHueTracker.close();
			driverHueTracker = null;
		}
		if (adapterReg != null) {
			
			adapterReg.unregister();
			
		}
		hdmAdapter = null;
		LOGGER.info(MODULE + "PhilipsHue");
	}

	public PhilipsHueBridgeManager addingService(ServiceReference<PhilipsHueBridgeManager> reference) {
		PhilipsHueBridgeManager service = context.getService(reference);		
		hdmAdapter = new AdapterImpl(context,service);
		// The registration is kept so that removedService and stop can withdraw the adapter later.
		adapterReg = context.registerService(HomeProtocolAdapter.class.getName(), hdmAdapter, null);
		// Returning the non-null service makes the tracker keep tracking it; a null return would
		// make the tracker ignore it.
		return service;
	}

	public void modifiedService(ServiceReference<PhilipsHueBridgeManager> reference, PhilipsHueBridgeManager service) {
	}

	public void removedService(ServiceReference<PhilipsHueBridgeManager> reference, PhilipsHueBridgeManager service) {
		if (adapterReg != null) {
			// The adapter is disposed before its service is withdrawn, and the field is nulled so
			// stop does not unregister it a second time.
			hdmAdapter.dispose();
			adapterReg.unregister();
			adapterReg=null;
		}
	}
}
