package com.zalnoren.mbs.impl.services.cameras.mobotix;

import com.zalnoren.mbs.services.cameras.spi.CameraDriver;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Mobotix camera driver bundle activator.
 */
public class Activator implements BundleActivator {

	/**
	 * See {@link MobotixDriver}
	 */
	private MobotixDriver driver;

	/**
	 * See {@link ServiceRegistration}
	 */
	private ServiceRegistration driverReg;

	/**
	 * Initialized in the {@link #start(BundleContext)} method
	 */
	private Log log;

	/**
	 * Creates a log instance used by the driver, instantiates a new driver
	 * instance and registers a new {@link CameraDriver} service. 
	 * @param context See {@link BundleContext}
	 */
	public void start(BundleContext context) {
		// The log is created before the driver because the driver's helper keeps it for all later
		// warnings.
		log = new Log(context);
		driver = new MobotixDriver(log);
		// The driver is marked available before registration so a consumer that gets the service
		// at once sees it as available.
		driver.available = true;
		driverReg = context.registerService(CameraDriver.class.getName(), driver, null);
	}

	/**
	 * Unregisters the {@link CameraDriver} service and closes log instance used 
	 * by the driver. 
	 * @param context See {@link BundleContext}
	 */
	public void stop(BundleContext context) {
		if (driverReg != null) {
			// Availability is cleared before unregistering so a call racing with stop sees the
			// driver as unavailable.
			driver.available = false;
			driverReg.unregister();
			driverReg = null;
			driver = null;
		}
		// The log is closed last, after the driver that writes to it is unregistered.
		if (log != null) {
			log.close();
			log = null;
		}
	}

}
