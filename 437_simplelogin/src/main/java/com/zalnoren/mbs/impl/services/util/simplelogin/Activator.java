/*
 * Publishes a SimpleLogin service only while a UserAdmin service is available. On start it creates
 * the logger, a ServiceTracker for UserAdmin and an XSimpleLogin that holds that tracker, then
 * opens the tracker. When a UserAdmin appears, a separate thread passes it to the login object and
 * registers the service. When it is removed, the code waits for that thread before unregistering,
 * and stop releases the tracker, log and login in that order.
 */
package com.zalnoren.mbs.impl.services.util.simplelogin;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The Activator class used to register the implementation of the
 * SimpleLogin service.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer<UserAdmin,UserAdmin>, Runnable {

  private BundleContext bundleContext;
  private ServiceRegistration<SimpleLogin> reg;
  private UserAdmin userAdmin;
  private ServiceTracker<UserAdmin,UserAdmin> tracker;
  private XSimpleLogin login;
  private Log log;
  private Thread initializer;
  static final String USERADMIN_DEFAULT_ENC = "UTF8";

  /**
   * Initializes the default implementation of SimpleLogin and starts tracking
   * the UserAdmin; the service will start as soon as the UserAdmin become
   * available.
   *
   * @param  bundleContext  instance of BundleContext
   */
  public void start(BundleContext bundleContext) throws Exception {
    this.log = new Log(bundleContext);
    this.bundleContext = bundleContext;
    // The tracker must exist before XSimpleLogin, which receives it; opening it only after log and
    // login are set means tracker callbacks never see them null.
    this.tracker = new ServiceTracker(bundleContext, UserAdmin.class.getName(), this);
    this.login = new XSimpleLogin(tracker, bundleContext, log);
    this.tracker.open();
  }

  /**
   * Clears all resources and stops tracking UserAdmin.
   *
   * @param  bundleContext  instance of BundleContext
   */
  public void stop(BundleContext bundleContext) throws Exception {
    if (null != this.tracker)  {
      this.tracker.close();
      this.tracker = null;
    }
    if (null != this.log)  {
      this.log.close();
      this.log = null;
    }
    if (this.login != null) {
      this.login.clean();
      this.login = null;
    }
    this.bundleContext = null;
  }

  /**
   * Adds UserAdmin service to the tracker and starts a thread that sets it
   * as the default UserAdmin and registers the SimpleLogin service.
   *
   * @param  serviceReference  UserAdmin service
   * @return  UserAdmin instance
   */
  public synchronized UserAdmin addingService(ServiceReference<UserAdmin> serviceReference) {
    this.userAdmin = bundleContext.getService(serviceReference);
    // The setup runs on a new thread, so the tracker callback returns without waiting on it; the
    // thread is kept so removedService can join it.
    initializer = ThreadUtils.createThread(null,
        this, "SecureRandom initialization");
    initializer.start();
    return userAdmin;
  }

  /**
   * Invoked after a service is modified, is ignored.
   *
   * @param  serviceReference  service
   * @param  service  non-essential
   */
  public void modifiedService(ServiceReference<UserAdmin> serviceReference, UserAdmin service) {
  }

  /**
   * Invoked when a UserAdmin service is removed, unregisters the SimpleLogin
   * service if the removed UserAdmin is the one used by the current
   * implementation.
   *
   * @param  serviceReference  service
   * @param  service  the removed UserAdmin
   */
  public synchronized void removedService(ServiceReference<UserAdmin> serviceReference, UserAdmin service) {
    try {
      // Joining first ensures run has finished assigning reg, so a registration still in progress
      // is not missed by the unregister below.
      initializer.join();
    } catch (InterruptedException e) {
      log.debug("SecureRandom initialization interrupted", e);
    }
    // Only removal of the UserAdmin most recently captured by addingService drops the
    // registration; removal of any other instance just releases its reference below.
    if (this.userAdmin == service) {
      if (this.reg != null) {
        this.reg.unregister();
        this.reg = null;
      }
      this.userAdmin = null;
    }
    // Balances the getService call made in addingService for this reference.
    bundleContext.ungetService(serviceReference);
  }

  @Override
  public void run() {
    // Uses the userAdmin stored by addingService just before this thread was started.
    login.setDefaults(userAdmin);
    this.reg = bundleContext.registerService(SimpleLogin.class, login, null);
  }
}
