/*
 * Publishes the first NotificationAdmin service it sees as a remotely exported NAdmin service.
 * start opens a ServiceTracker with this object as customizer. addingService wraps that admin in
 * an NAdminHandler and registers it, and removedService unregisters the handler when the same
 * admin reference goes away. The callbacks share adminRef and nAdminHandlerReg, and need bc set by
 * start first.
 */
package com.zalnoren.mbs.impl.services.notification.remote;

import com.zalnoren.mbs.services.notification.NotificationAdmin;
import com.zalnoren.mbs.services.notification.remote.NAdmin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
  private static final String[] ALL = new String[] { "*" };

  private static final String PID = "NAdmin";

  /**
   * Each entry is PID, a slash and a method name, for example "NAdmin/addRule".
   */
  private static final String[] EXPORTED_METHODS_N_ADMIN = new String[] { PID + "/getAllProviderPids",
                                                                         PID + "/listRules",
                                                                         PID + "/addRule", PID + "/removeRule",
                                                                         PID + "/replaceRule", PID + "/send",
                                                                         PID + "/dispatch"
  };

  private BundleContext bc;

  private ServiceTracker tracker;

  private ServiceReference adminRef;

  private ServiceRegistration nAdminHandlerReg;

  @Override
public void start(BundleContext bc) {
    this.bc = bc;
    // Every NotificationAdmin registration now flows through addingService and removedService
    // below.
    tracker = new ServiceTracker(bc, NotificationAdmin.class.getName(), this);
    tracker.open();
  }

  @Override
public void stop(BundleContext bc) {
    if (this.tracker != null) {
      this.tracker.close();
      this.tracker = null;
    }
  }

  @Override
public void modifiedService(ServiceReference reference, Object service) {
    // nothing to do here
  }

  @Override
public Object addingService(ServiceReference reference) {
    final Object service = this.bc.getService(reference);
    if (service instanceof NotificationAdmin) {
      // Only the first admin gets a handler; later admins are still tracked but not wrapped while
      // a registration exists.
      if (this.nAdminHandlerReg == null) {
        this.adminRef = reference;
        Hashtable props = new Hashtable(3, 1);
        props.put("service.pid", PID);
        // In the standard Remote Services property, "*" exports every interface the service is
        // registered under.
        props.put("service.exported.interfaces", ALL);
        props.put("remote.exported.methods", EXPORTED_METHODS_N_ADMIN);

        NAdmin handler = new NAdminHandler((NotificationAdmin) service);
        this.nAdminHandlerReg = this.bc.registerService(NAdmin.class.getName(), handler, props);
      }
      return service;
    }

    // Returning null makes the tracker ignore this reference, so the service obtained above is
    // released here.
    this.bc.ungetService(reference);
    return null;
  }

  @Override
public void removedService(ServiceReference reference, Object service) {
    // Compares by identity against the reference stored in addingService.
    if (reference == this.adminRef) {
      this.adminRef = null;
      if (this.nAdminHandlerReg != null) {
        this.nAdminHandlerReg.unregister();
        this.nAdminHandlerReg = null;
      }
    }
    this.bc.ungetService(reference);
  }
}
