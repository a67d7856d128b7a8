package com.zalnoren.mbs.impl.services.cameras.panasonic;

import com.zalnoren.mbs.services.cameras.spi.CameraDriver;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public class PanasonicDriverActivator implements BundleActivator, ServiceFactory {

	/**
	 * The service registration object, which may supply the driver.
	 */
	private ServiceRegistration driverSReg;

	/**
	 * The driver instance. Created from the driver service factory.
	 */
	private PanasonicDriver panasonicDriver;

	/**
	 * The object factoryLock help us avoiding synchronization out of suspending of service
	 * factory's getService() method.
	 */
	private Object factoryLock = new Object();

	public void start(BundleContext bc) throws Exception {
		LogUtil.start(bc);
		// Registering this object as a ServiceFactory means the framework calls getService for
		// each requesting bundle.
		driverSReg = bc.registerService(CameraDriver.class.getName(), this, null);
	}

	public void stop(BundleContext bc) throws Exception {
		if (null != driverSReg) {
			driverSReg.unregister();
			driverSReg = null;
		}

		// The driver is marked unavailable so clients still holding it see it as offline after
		// stop.
		PanasonicDriver drv = panasonicDriver;
		panasonicDriver = null;
		if (null != drv) {
			drv.available = false;
		}
		LogUtil.stop();
	}

	/**
	 * The post condition after getService: panasonicDriver != null. The method maybe suspend for a
	 * while. The service factory class does not implement synchronization with the method
	 * ungetService(). This is up to the Framework.
	 */
	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// getService could be invoked on every service importer's request, so the driver
		// instance is created just once.

		// first check
		synchronized (factoryLock) {
			if (null != panasonicDriver) {
				return panasonicDriver;
			}
		}

		// Built outside the lock; if two threads race, the loser's instance is marked unavailable
		// and only the stored one is returned.
		PanasonicDriver localPanasonicDriver = new PanasonicDriver();
		localPanasonicDriver.available = true;

		// avoid second getService synchronization
		synchronized (factoryLock) {
			if (null == panasonicDriver) {
				panasonicDriver = localPanasonicDriver;
				localPanasonicDriver = null;
			}
		}

		if (null != localPanasonicDriver) {
			// the panasonicDriver field was filled by another thread. Therefore we disable the new
			// instance and discard it.
			localPanasonicDriver.available = false;
		}

		// The field is read again here, so a concurrent stop() could make this null.
		return panasonicDriver;
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
	}
}
