package com.zalnoren.mbs.impl.services.remote.cahandler;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator class for available ConfigurationAdminRPCHandler service.
 */
public final class Activator implements BundleActivator, ServiceTrackerCustomizer {
  /**
   * The PID of the registered service.
   */
  private final static String PID = "CA";

  /**
   * The BundleContext of the Mbs.
   */
  private BundleContext bundleContext;

  /**
   * Tracker for the ConfigurationAdmin service.
   */
  private ServiceTracker serviceTracker;

  /**
   * The reference of the ConfigurationAdmin service.
   */
  private ServiceReference cmRef;

  /**
   * The registration object for the ConfigurationAdminRPCHandler service.
   */
  private ServiceRegistration reg;

  /**
   * @inheritDoc
   */
  public final void start(BundleContext context) {
    bundleContext = context;
    serviceTracker = new ServiceTracker(context, ConfigurationAdmin.class.getName(), this);
    serviceTracker.open();
  }

  /**
   * @inheritDoc
   */
  public final void stop(BundleContext context) {
    if (serviceTracker != null) {
      // Closing the tracker calls removedService for the bound reference, which unregisters the
      // handler.
      serviceTracker.close();
      serviceTracker = null;
    }
  }

  /**
   * Creates a new ConfigurationAdminRPCHandler service.
   *
   * @param reference reference to the ConfigurationAdmin service being added to
   * the service tracker
   * @return the service object to use for the service being added
   * @inheritDoc
   */
  public final synchronized Object addingService(ServiceReference reference) {
    ConfigurationAdmin ret = null;
    // Only the first ConfigurationAdmin is bound. For any later one null is returned, so the
    // tracker does not track it and removedService is never called for it.
    if ((cmRef == null) && (reg == null)) {
      cmRef = reference;
      ret = (ConfigurationAdmin) bundleContext.getService(reference);

      // Register the CA service
      Hashtable props = new Hashtable(5);
      // PID also prefixes every name in remote.exported.methods, so changing it changes the
      // exported method names too.
      props.put("service.pid", PID);

      // Specify the interfaces to be exported
      props.put("service.exported.interfaces",
              new String[]{ConfigurationAdminRPCHandler.class.getName()});

      // Specify the methods to be exported
      props.put("remote.exported.methods", new String[]{PID + "/createConfiguration",
                    PID + "/createFactoryConfiguration", PID +
                            "/setConfigurationProperties", PID + "/deleteConfiguration", PID +
                            "/getConfigurationProperties", PID + "/listConfigurationPids",});

      // The handler keeps this service object, which is valid only until removedService
      // unregisters the handler.
      ConfigurationAdminRPCHandler handler = new ConfigurationAdminRPCHandler(ret);
      reg = bundleContext.registerService(ConfigurationAdminRPCHandler.class.getName(), handler,
              props);
    }
    return ret;
  }

  /**
   * Unregisters the ConfigurationAdminRPCHandler service.
   *
   * @param reference reference to the ConfigurationAdmin service being removed from
   * the service tracker
   * @param service the service object of the service being removed
   * @inheritDoc
   */
  public final synchronized void removedService(ServiceReference reference, Object service) {
    // Clearing cmRef and reg here lets a ConfigurationAdmin added later be bound again, with a new
    // handler registered.
    if (reference == cmRef) {
      cmRef = null;
      if (reg != null) {
        reg.unregister();
        reg = null;
      }
    }
    // This runs only for tracked references, so it pairs with the getService call in
    // addingService.
    bundleContext.ungetService(reference);
  }

  /**
   * The method does nothing.
   *
   * @param reference reference to a service that has been modified
   * @param service the service object for the modified service
   * @inheritDoc
   */
  public final void modifiedService(ServiceReference reference, Object service) {
  }
}
