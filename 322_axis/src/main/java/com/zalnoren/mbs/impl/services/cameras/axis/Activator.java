/*
 * Registers one AxisDriver as a CameraDriver service for the bundle's lifetime. On stop it marks
 * the driver unavailable, unregisters it and closes the shared Log.
 */
package com.zalnoren.mbs.impl.services.cameras.axis;

import com.zalnoren.mbs.services.cameras.spi.CameraDriver;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
  private Log log;
  private AxisDriver driver;
  private ServiceRegistration driverReg;
  
  public void start(BundleContext context) {
    this.log = new Log(context);
    driver = new AxisDriver(log, context);
    // Set before registration so the driver reports itself available as soon as consumers can find
    // it.
    driver.available = true;
    driverReg = context.registerService(CameraDriver.class.getName(), driver, null);
  }
  
  public void stop(BundleContext context) {
    if (driverReg != null) {
      driver.available = false;
      driverReg.unregister();
      driverReg = null;
      driver = null;
    }
    if (log != null) {
      log.close();
      log = null;
    }
  }

}
