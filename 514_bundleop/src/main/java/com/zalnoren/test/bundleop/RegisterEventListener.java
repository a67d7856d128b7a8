/*
 * Service listener that ignores every event except REGISTERED and passes the newly registered
 * service's reference to the owning BundleOperationTest for checking.
 */
package com.zalnoren.test.bundleop;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

class RegisterEventListener implements ServiceListener {
  private final BundleOperationTest test;

  RegisterEventListener(BundleOperationTest test) {
    this.test = test;
  }

  public void serviceChanged(ServiceEvent event) {
    if (event.getType() != ServiceEvent.REGISTERED)
      return;

    test.checkServiceGot(event.getServiceReference());
  }
}
