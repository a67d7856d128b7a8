package com.zalnoren.mbs.impl.services.peripheral.spi.upnp;

import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * UPnP Observer activator.
 * 
 */
public class Activator implements BundleActivator {
  private static final String CONFIG_PID = "peripheral.observer.upnp.config";
  /**
   * Static so package classes can reach it through getContext(); it is null before start and after
   * stop, so callers must tolerate null.
   */
  private static BundleContext context;
  /** Observer log */
  private static Log log;
  /** upnp observer */
  private DeviceObserverUpnpImpl upnpDeviceObserver;
  /** upnp observer registration */
  private ServiceRegistration<DeviceObserver> upnpSrvReg;
  
  private ServiceRegistration<ManagedService> configReg;
  
  /**
   * Gets the bundle context of the observer bundle.
   * 
   * @return the bundle context of the observer bundle 
   */
  static BundleContext getContext() {
    return context;
  }
  
  public void start(final BundleContext bundleContext) {
    context = bundleContext;
    // Must be set before any log helper runs; the helpers swallow the failure when it is null
    // after stop.
    log = new Log(bundleContext);
      
    upnpDeviceObserver = new DeviceObserverUpnpImpl();
    
    Hashtable<String, String> configProps = new Hashtable<String, String>();
    configProps.put(Constants.SERVICE_PID, CONFIG_PID);
    // Registered as a ManagedService under CONFIG_PID, so updated() may be called back before the
    // DeviceObserver registration below exists.
    configReg = context.registerService(ManagedService.class, upnpDeviceObserver, configProps);

    Dictionary<String, Object> props = new Hashtable<String, Object>();
    // The same interface code is written into every peripheral's properties in
    // DeviceObserverUpnpImpl.add.
    props.put("peripheral.interface", new Integer(Peripheral.INTERFACE_UPNP));
    
    props.put("REQUIRE_RELAUNCH", ".upnp.");
    
    upnpSrvReg = context.registerService(DeviceObserver.class, 
                                         upnpDeviceObserver, 
                                         props);
  }
  
  
  public void stop(final BundleContext bundleContext) {
    // configReg is not cleared after unregistering, unlike upnpSrvReg.
    if (configReg != null) {
      configReg.unregister();
    }
    if (upnpSrvReg != null) {
      upnpSrvReg.unregister();
      upnpSrvReg = null;
    }
    
    if (upnpDeviceObserver != null) {
      // tearDown needs the static context to remove the listener, so it must run before context is
      // cleared below.
      upnpDeviceObserver.tearDown();
      upnpDeviceObserver  = null;
    }
    log   = null;
    context = null;
  }
  
  /**
   * Writes info message to the log.
   * 
   * @param msg the message
   */
  static void logInfo(String msg) {
    // Swallows any exception, including a null log after stop, so logging never breaks callers.
    try {
      log.info(msg);  
    } catch (Exception e) {
      // Expected
    }
  }
  
  /**
   * Writes error message to the log.
   * 
   * @param msg the message
   */
  static void logError(String msg, Throwable ex) {
    try {
      log.error(msg, ex);  
    } catch (Exception e) {
      // Expected
    }
  }  
  
  static void logWarning(String msg, Throwable ex) {
    try {
      log.warning(msg, ex);  
    } catch (Exception e) {
      // Expected
    }
  }
  
  /**
   * Unlike the other helpers this is not guarded and throws if log is null.
   */
  static void debug(String msg, Throwable ex) {
    log.debug(msg, ex);
  }
}
