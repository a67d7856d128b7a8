/*
 * Starts and stops the USB bundle and holds state that other classes read statically: the bundle
 * context, the logger, whether a security manager is installed, and a SecurityUtil. start creates
 * these, then registers a USBAdminImpl as the USBAdmin service. stop first clears the running
 * flag, then unregisters the service, closes the admin, the thread-pool tracker and the logger.
 * getThreadPoolManager opens its tracker lazily.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.services.usb.USBAdmin;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator for USB service implementation.
 */
public class Activator implements BundleActivator{
  private static Logger log;
  static BundleContext bCtx;
  private USBAdminImpl admin = null;
  
  private ServiceRegistration usbAdminRegistration; 
  
  private static ServiceTracker tpmServiceTracker = null;
  private static boolean running;
  
  static boolean security = false;
  public static SecurityUtil securityUtil; 
  
  
  public void start( BundleContext bc)  throws Exception {
   bCtx = bc;
   log = new Logger(bc);
   
   // Fixed at start time; a security manager installed later is not noticed.
   security = (System.getSecurityManager() != null);
   securityUtil = new SecurityUtil();
   
   running = true;
   admin = new USBAdminImpl();
   usbAdminRegistration = bc.registerService(USBAdmin.class.getName(), admin, null);
  }

  public void stop( BundleContext bc)  throws Exception {
    // Cleared first so getThreadPoolManager returns null during teardown and opens no new tracker.
    running = false;
    
    
    // Unregistering before close keeps new callers from reaching an admin that is shutting down.
    if (usbAdminRegistration != null) {
      usbAdminRegistration.unregister();
      usbAdminRegistration = null;
    }
    
    if (admin != null) {
      admin.close();
      admin = null;
    }
   
    if (tpmServiceTracker != null){
      tpmServiceTracker.close();
      tpmServiceTracker = null;
    }
    
    if (log != null) {
      log.close();
      log = null;
    }
    
    securityUtil = null;
  }

  /**
   * The first call while running opens the tracker, and later calls reuse it. Returns null when
   * stopped, when opening fails, or when no ThreadPoolManager is currently registered.
   */
  public static ThreadPoolManager getThreadPoolManager() {
      if (!running) {
          return null;
      }
      ServiceTracker l_tracker = null;
      try {
          if (tpmServiceTracker == null) {
              tpmServiceTracker = new ServiceTracker(bCtx, ThreadPoolManager.class.getName(), null);
              tpmServiceTracker.open();
          }
          l_tracker = tpmServiceTracker;
      } catch (Throwable t) {
          // Failures are only logged; the caller gets null.
          Logger.error("Error getting ThreadPoolManager: " + t.getMessage(), t);
      }
      return (l_tracker != null) ? (ThreadPoolManager) l_tracker.getService() : null;
  }
}
