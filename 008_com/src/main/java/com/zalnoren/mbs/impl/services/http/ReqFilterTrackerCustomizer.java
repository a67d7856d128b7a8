package com.zalnoren.mbs.impl.services.http;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks request filter services and flags the HTTP activator to
 * check the request filters again on every change.
 */
class ReqFilterTrackerCustomizer implements ServiceTrackerCustomizer {

  /**
   * Marks the request filters for checking and gets the added service.
   * @param reference the filter service reference
   * @return the filter service instance
   */
  public synchronized Object addingService(ServiceReference reference) {
    // Set before getService so the flag is raised even if the lookup returns null.
    HttpActivator.checkReqFilter = true;
    return HttpActivator.bc.getService(reference);
  }
  
  
  /**
   * Marks the request filters for checking.
   * @param reference the filter service reference
   * @param service the service instance
   */
  public synchronized void modifiedService(ServiceReference reference, Object service) {
    HttpActivator.checkReqFilter = true;
  }

  
  /**
   * Marks the request filters for checking and releases the removed service.
   * @param reference the filter service reference
   * @param service the service instance
   */
  public synchronized void removedService(ServiceReference reference, Object service) {
    HttpActivator.checkReqFilter = true;
    // Releases the reference acquired in addingService, keeping the framework's use count
    // balanced.
    HttpActivator.bc.ungetService(reference);
  }
}
