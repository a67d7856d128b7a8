/*
 * Starts an OSGi device manager once the framework has fully started, and passes service lifecycle
 * events on to it. start registers this object as a ManagedService under a fixed PID. It then
 * either builds the DeviceManager at once or waits for the framework's STARTED event to do so.
 * startDM first records the DeviceManagerListener services already registered, then starts the
 * DeviceManager, and only then adds itself as a service listener. From that point serviceChanged
 * routes driver, locator, selector, listener and device registrations to deviceManager.container.
 * Static fields hold the bundle context, log, listener table and configuration values that updated
 * writes and other classes of the package read.
 */
package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.services.device.DeviceManagerEvent;
import com.zalnoren.mbs.services.device.DeviceManagerListener;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.device.Constants;
import org.osgi.service.device.Driver;

/** Bundle Activator of the Device Manager */
public class DeviceManagerActivator implements BundleActivator, ServiceListener,
  FrameworkListener, ManagedService {

  /**
   * Package-wide bundle context, set first thing in start and read by startDM, serviceChanged and
   * the console commands.
   */
  static BundleContext	bc;
  /**
   * Null before start and after stop; error and info test for null before logging.
   */
  static Log            log;
  
  /**
   * Set from "devicem.check.locators.identical.drvid" in updated and reported by the console info
   * command; defaults to false.
   */
  static boolean    checkLocators = false;
  
  /**
   * Set from "devicem.idledriver.uninstall.timeout" and also copied, narrowed to int, into
   * IdleDriverUninstaller.TIMER_INTERVAL.
   */
  static long       IDLE_DRIVER_UNINSTALL_TIME_OUT = 0L;

  public static final boolean LOG_DEBUG = false;
  
  public static final boolean startup = false;
  //----------------------------------------------------------------------------
  static void timeLog(String msg) {}

  static long[] time = null;

    /**
     * Maps each listener's ServiceReference to the object returned by getService; created lazily,
     * so it stays null until the first listener is found.
     */
    static Hashtable listeners;// instance of DeviceManagerListeners, added by other bundles.
    
  protected DeviceManager    deviceManager;
  /**
   * Registration of this object as ManagedService, kept so stop can unregister it.
   */
  private ServiceRegistration mServRef;
  
  /**
   * True only when at least one listener is recorded, so callers can skip building an event nobody
   * would receive.
   */
  protected static boolean canSendEvent() {
    return listeners != null && listeners.size() > 0;
  }
  
  /**
   * Delivers the event synchronously on the caller's thread, holding the table's own lock;
   * Hashtable's put and remove lock the same object, so serviceChanged waits until delivery ends.
   */
  protected static void sendMessage(DeviceManagerEvent deviceManagerEvent) {
    if (listeners != null && listeners.size() > 0) {
      synchronized (listeners) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
          ((DeviceManagerListener)e.nextElement()).dmEvent(deviceManagerEvent);
        }
      }
    }
  }

  /** class definitions */ 
  static Class managedServiceClass;
  /**
   * These Class fields are filled on first use by the "field != null ? field : (field =
   * loadClass(...))" pattern and reused afterwards.
   */
  static Class deviceManagerListenerClass;
  static Class driverClass;
  static Class driverLocatorClass;
  static Class driverSelectorClass;
  static Class deviceClass;
    
  // start 
  public void start(BundleContext bc) throws Exception {
    // Stored before anything else because startDM, serviceChanged and the helper classes read the
    // static field rather than a parameter.
    DeviceManagerActivator.bc = bc;
    
    log = new Log(bc, false);
    log.setPrintOnConsole(PropertyUtils.getBoolean(bc, "mbs.devicem.printOnConsole"));
    
    Hashtable props = new Hashtable(2);
    // Configuration Admin delivers the configuration for this PID to updated.
    props.put(org.osgi.framework.Constants.SERVICE_PID, "mbs.devicem.pid");
    mServRef = bc.registerService((managedServiceClass != null ? 
        managedServiceClass : (managedServiceClass = loadClass("org.osgi.service.cm.ManagedService"))).getName(), this, props); 
    
    // An ACTIVE system bundle means STARTED has already been fired and will not come again, so the
    // manager starts at once; otherwise frameworkEvent starts it later.
    Bundle b = bc.getBundle(org.osgi.framework.Constants.SYSTEM_BUNDLE_ID);
    if (b == null || b.getState() == Bundle.ACTIVE) {
      startDM();
    } else {
      bc.addFrameworkListener(this);
    }
  }

  // stop
  public void stop(BundleContext bc) throws Exception {
    // Removed first so no service event reaches a device manager that is being stopped.
    bc.removeServiceListener(this);
    
    if (deviceManager != null) {
      deviceManager.stopDM();
    }
    
    mServRef.unregister();
    
    // Nulling the log afterwards turns later error and info calls into no-ops.
    log.close();
    log = null;
  }
    
  //OSGi service machinery
  public void frameworkEvent(FrameworkEvent event) {
        
    // Other framework events are ignored and the listener stays registered until STARTED arrives.
    if (event.getType() != FrameworkEvent.STARTED) {
      return;
    }
    // Removed before startDM so the manager is created at most once from this path.
    bc.removeFrameworkListener(this);
    startDM();        
  }
  
  /**
   * Order matters: listeners are gathered before the manager starts so its early events can reach
   * them, and the service listener is added last, after deviceManager is assigned.
   */
  private void startDM () {
    //get listeners currently in framework
    getCurrentListeners();
    
    //start device manager
    deviceManager = new DeviceManager(bc, this, log);
    deviceManager.startDM();
    bc.addServiceListener(this);
  }

  private void getCurrentListeners() {
    try {
      // A null filter selects every service registered under the listener interface; the result is
      // null when there are none.
      ServiceReference[] listRefs = 
          bc.getServiceReferences((deviceManagerListenerClass != null ? 
              deviceManagerListenerClass : (deviceManagerListenerClass = loadClass("com.zalnoren.mbs.services.device.DeviceManagerListener"))).getName(),
          null);
      if (listRefs != null) {
        if (listeners == null) { 
          listeners = new Hashtable(3); 
        }

        for (int i = 0; i < listRefs.length; i++) {
          if (log != null) {
            debug("[DM] DEVICE MANAGER LISTENER FOUND IN FRAMEWORK", null);
          }
          listeners.put(listRefs[i], bc.getService(listRefs[i]));
        }
      }
    } catch (InvalidSyntaxException ise) {
      // we do not care
    }     
  }

  // ServiceListener methods
  public void serviceChanged(ServiceEvent e) {
    try {
      ServiceReference servref = e.getServiceReference();
      // OBJECTCLASS lists every interface name the service was registered under, and each name is
      // tested in turn.
      String[] objectClass = (String[]) servref
          .getProperty(org.osgi.framework.Constants.OBJECTCLASS);
      switch (e.getType()) {

      case ServiceEvent.REGISTERED:
        // This loop has no break, so a service registered under several matching interfaces is
        // handled once for each match.
        for (int f = 0; f < objectClass.length; f++) {

          if ((driverClass != null ? driverClass : (driverClass = loadClass("org.osgi.service.device.Driver"))).getName().equals(objectClass[f])) {
            String driverID = null;
            // A DRIVER_ID that is not a String throws ClassCastException here; driverID then stays
            // null and the driver is logged as missing its ID.
            try {
              driverID = (String) servref.getProperty(Constants.DRIVER_ID);
            } catch (Exception exc) {
              error("[DM] Error: DRIVER_ID property must be String:", exc);
            }
            if (driverID == null) {
              String loc = servref.getBundle().getLocation();
              if (log != null) {
                debug(NLS.fmt("[DM] DRIVER INSTALLED (missing DRIVER_ID): {0} ", loc), null);
              }
            } else {
              if (log != null) {
                debug(NLS.fmt("[DM] DRIVER INSTALLED: {0}", driverID), null);
              }
            }
            if (deviceManager != null) {
              deviceManager.container.driverInstalled(servref,
                  (Driver) bc.getService(servref));
            }
          }

          else if ((driverLocatorClass != null ? driverLocatorClass : (driverLocatorClass = loadClass("org.osgi.service.device.DriverLocator"))).getName()
              .equals(objectClass[f])) {
            Object loc = bc.getService(servref);
            if (log != null) {
              info("[DM] DRIVER LOCATOR INSTALLED");
            }
            deviceManager.container.locatorInstalled(servref, loc);
          }

          else if ((driverSelectorClass != null ? driverSelectorClass : (driverSelectorClass = loadClass("org.osgi.service.device.DriverSelector"))).getName()
              .equals(objectClass[f])) {
            if (log != null) {
              log.info("[DM] DRIVER SELECTOR INSTALLED");
            }
            if (deviceManager != null) {
              deviceManager.container.selectorInstalled(servref);
            }
          }
    
         else if ((deviceManagerListenerClass != null ? deviceManagerListenerClass : (deviceManagerListenerClass = loadClass("com.zalnoren.mbs.services.device.DeviceManagerListener"))).getName()
                    .equals(objectClass[f])) {
              Object listener = bc.getService(servref);
              if (listener != null) {
                if (listeners == null) {
                  listeners = new Hashtable(3); 
                }
                listeners.put(servref, listener);
              }
            }
          else if ((deviceClass != null ? deviceClass : (deviceClass = loadClass("org.osgi.service.device.Device"))).getName().equals(objectClass[f])
              || (servref.getProperty(Constants.DEVICE_CATEGORY) != null
                  && (servref.getProperty(Constants.DEVICE_CATEGORY) instanceof String[] || servref.getProperty(Constants.DEVICE_CATEGORY) instanceof String))) {

            Object dev = bc.getService(servref);
            info(NLS.fmt("[DM] DEVICE INSTALLED: {0}", dev.toString()));

            if (deviceManager != null) {
              deviceManager.container.deviceInstalled(servref, dev);
            }
          }
        }
        break;

      case ServiceEvent.UNREGISTERING:
        // The labeled loop stops at the first driver, locator, selector or device match, so each
        // service is uninstalled once; a listener match does not stop the scan.
        OUTER: for (int f = 0; f < objectClass.length; f++) {

          if ((driverClass != null ? driverClass : (driverClass = loadClass("org.osgi.service.device.Driver"))).getName().equals(objectClass[f])) {
            info(NLS.fmt("[DM] DRIVER UNINSTALLED: {0}",
                servref.getProperty(Constants.DRIVER_ID)));
            if (deviceManager != null) {
              deviceManager.container.driverUninstalled(servref);
            }
            break OUTER;
          }

          else if ((driverLocatorClass != null ? driverLocatorClass : (driverLocatorClass = loadClass("org.osgi.service.device.DriverLocator"))).getName()
              .equals(objectClass[f])) {
            info("[DM] DRIVER LOCATOR UNINSTALLED");
            if (deviceManager != null) {
              deviceManager.container.locatorUninstalled(servref);
            }
            break OUTER;
          }

          else if ((driverSelectorClass != null ? driverSelectorClass : (driverSelectorClass = loadClass("org.osgi.service.device.DriverSelector"))).getName()
              .equals(objectClass[f])) {
            info("[DM] DRIVER SELECTOR UNINSTALLED");
            if (deviceManager != null) {
              deviceManager.container.selectorUninstalled(servref);
            }
            break OUTER;
          }
          
          else if ((deviceManagerListenerClass != null ? deviceManagerListenerClass : (deviceManagerListenerClass = loadClass("com.zalnoren.mbs.services.device.DeviceManagerListener"))).getName()
              .equals(objectClass[f])) {
            if (listeners != null) { 
              // Releases the reference taken by getService when the listener was registered.
              bc.ungetService(servref); 
              listeners.remove(servref);
            }
          }
          else if ((deviceClass != null ? deviceClass : (deviceClass = loadClass("org.osgi.service.device.Device"))).getName().equals(objectClass[f])
              || (servref.getProperty(Constants.DEVICE_CATEGORY) != null
                  && (servref.getProperty(Constants.DEVICE_CATEGORY) instanceof String[] 
                  || servref.getProperty(Constants.DEVICE_CATEGORY) instanceof String))) {          
            deviceManager.container.deviceUninstalled(servref);
            break OUTER;
          }
        }
        break;
      }

    } catch (Throwable t) {
      log.error("Error occurred while receiving notification that "
          + "a service had a lifecycle change!", t);
    }
  }

  /////////////////
  // ManagedService 
  /////////////////

  public void updated(Dictionary config) {
    // Configuration Admin passes null when no configuration exists; current values are then kept.
    if (config == null) 
      return;

    // Values must be Integer or Boolean objects; any other type makes the cast throw
    // ClassCastException out of updated.
    Integer at = (Integer)config.get("devicem.attachment.timeout");
    if (at != null) {
      AttachmentThread.ATTACHMENT_TIMEOUT = at.intValue();
    }

    Integer it = (Integer)config.get("devicem.idle.timeout");
    if (it != null) {
      // Values below 500 are logged and ignored: 300 leaves IDLE_TIMEOUT unchanged, while 500 is
      // accepted.
      if (it.intValue() < 500) { // min valid value for the idle timeout 
        error(NLS.fmt("[DM] devicem.idle.timeout configuration property has incorrect value: {0}. It must be >=500", it), null);
      } else {
        AttachmentThread.IDLE_TIMEOUT = it.intValue();
      }
    }
    
    // device manager check of locators with identical DRIVER_IDs:
    Boolean cl = (Boolean)config.get("devicem.check.locators.identical.drvid");
    if (cl != null) {
    	checkLocators = cl.booleanValue();
    }
    
    // timeout for uninstalling idle drivers
    Integer iduti = (Integer)config.get("devicem.idledriver.uninstall.timeout");
    if (iduti != null) {
    	// Auto-unboxing widens the Integer to long; the timer field receives it cast back to int.
    	IDLE_DRIVER_UNINSTALL_TIME_OUT = iduti;
    	IdleDriverUninstaller.TIMER_INTERVAL = (int) IDLE_DRIVER_UNINSTALL_TIME_OUT;
    }
    
    // show or not show in the log file of the device manager the attachments done by the device manager:
    Boolean unlog = (Boolean)config.get("devicem.unlog.attachments");
    if (unlog != null) {
    	AttachLogger.unlogAttachments = unlog.booleanValue();
    }
    
    // check for dirty drivers
    Boolean cdd = (Boolean)config.get("devicem.check.dirty.drivers");
    if (cdd != null) {
    	IdleDriverUninstaller.checkDirtyDrivers = cdd.booleanValue();
    }
        
    Boolean wu = (Boolean)config.get("devicem.uninstall.driver_id.driver");
    if (wu != null) {
    	DriverFinder.WRONG_UNINSTALL = wu.booleanValue();
    }
  }

  static void error(String str, Throwable e) {
    // Copying the static field into a local means a stop that nulls it between the test and the
    // call cannot cause a NullPointerException.
    Log log = DeviceManagerActivator.log;
    if (log != null) {
      log.error(str, e);
    }
  }

  static void info(String str) {
    Log log = DeviceManagerActivator.log;
    if (log != null) {
      log.info(str);
    }
  }

  static void debug(String str, Throwable t) {
    if (log != null) {
    }
  }

  /**
   * Class.forName resolves the name through this class's loader; ClassNotFoundException becomes a
   * NoClassDefFoundError, an Error that callers do not have to declare.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
