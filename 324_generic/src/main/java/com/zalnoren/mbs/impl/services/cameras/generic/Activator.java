/*
 * Starts the bundle by creating the shared Logger and registering a GenericDriver in the OSGi
 * service registry under the CameraDriver interface name. Stopping reverses this and then closes
 * the logger.
 */
package com.zalnoren.mbs.impl.services.cameras.generic;

import com.zalnoren.mbs.services.cameras.spi.CameraDriver;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private GenericDriver driver;

    private ServiceRegistration driverReg;

    /**
     * Trace logger.
     */
    private static Logger logger = null;

    public void start(BundleContext context) {
        logger = new Logger(context);

        driver = new GenericDriver();
        // The flag is set before registration, so the driver already reports itself available when
        // the registry publishes it.
        driver.available = true;
        driverReg = context.registerService(CameraDriver.class.getName(), driver, null);
    }

    public void stop(BundleContext context) {
        if (driverReg != null) {
            // The flag is cleared before unregister(), so isAvailable() returns false from here
            // on, including while unregistration runs.
            driver.available = false;
            driverReg.unregister();
            driverReg = null;
            driver = null;
        }

        if (logger != null) {
            Logger.close();
            logger = null;
        }
    }
}
