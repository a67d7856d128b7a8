/*
 * Starts and stops the bundle's network adapter provider and gives the package static logging
 * helpers. start checks that java.net.NetworkInterface loads, opens the Log, reads its debug flag,
 * initializes Scripts and only then registers the provider as a NetworkAdapterProvider service.
 * stop undoes these steps in reverse order. The helpers write to the Log while it is open and to
 * System.out otherwise.
 */
package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This bundle implements vendor independent Network Adapter Provider service.
 *
 */
public class GenericActivator implements BundleActivator {

  private static final String NET_INTERFACE_CLASS_NAME = "java.net.NetworkInterface"; //$NON-NLS-1$
  
  /**
   * Set from the Log in start; while false, the debug helpers drop their messages, so nothing is
   * debug-logged before the first start.
   */
  private static boolean debug;
  private ServiceRegistration genericProviderService;
  private GenericNetworkAdapterProvider genericProvider;
  private static Log log = null;

  public void start(BundleContext bc) {
    // Runs first so that a missing NetworkInterface class throws IllegalStateException before any
    // log, script or service is set up.
    checkAPICapability();
    log = new Log(bc);
    debug = log.getDebug();
    Scripts.init(bc);
    this.genericProvider = new GenericNetworkAdapterProvider(bc);
    this.genericProviderService = bc.registerService(NetworkAdapterProvider.class.getName(), this.genericProvider, null);
  }

  public void stop(BundleContext bc) {
    // The service is withdrawn before the provider is stopped, so clients stop reaching the
    // provider before its manager is released.
    if (null != this.genericProviderService) {
      this.genericProviderService.unregister();
      this.genericProviderService = null;
    }
    if (null != this.genericProvider) {
      this.genericProvider.stop();
      this.genericProvider = null;
    }
    // close the log service
    Log localLog = log;
    log = null;
    localLog.close(); 
  }
  
  private static void checkAPICapability() {
    try {
      Class.forName(NET_INTERFACE_CLASS_NAME);
    } catch (ClassNotFoundException cnfe) {
      throw new IllegalStateException("java.net.NetworkInterface class is missing."); //$NON-NLS-1$
    }
  }

  static public void debug(String message) {
    debug(message, null);
  }

  static public void debug(String message, Throwable ex) {
    if (debug) {
      // Reads the static field once, so a concurrent stop that clears it cannot cause a null
      // dereference between the check and the call.
      Log localLog = log;
      if (null != localLog) {
        localLog.debug(message, ex);
      } else {
        System.out.println(message);
        if (null != ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  static public void info(String message) {
    Log localLog = log;
    // already stopped
    if (null != localLog) {
      localLog.info(message);
    } else {
      System.out.println(message);
    }
  }
  
  static public void warning(String message) {
    warning(message, null);
  }

  static public void warning(String message, Throwable ex) {
    Log localLog = log;
    // already stopped
    if (null != localLog) {
      localLog.warning(message, ex);
    } else {
      System.out.println(message);
      if (null != ex) {
        ex.printStackTrace();
      }
    }
  }
  
  static public void error(String message) {
    error(message, null);
  }

  static public void error(String message, Throwable error) {
    Log localLog = log;
    // already stopped
    if (null != localLog) {
      localLog.error(message, error);
    } else {
      System.out.println(message);
      if (null != error) {
        error.printStackTrace();
      }
    }
  }

}
