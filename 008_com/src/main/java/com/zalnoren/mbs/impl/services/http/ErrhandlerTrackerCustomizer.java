/*
 * Tracker callbacks that set HttpActivator.checkErrHandler to true on every add, modify and
 * remove. Adding gets the service object through HttpActivator.bc, and removal ungets it, so each
 * get has a matching unget.
 */
package com.zalnoren.mbs.impl.services.http;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class ErrhandlerTrackerCustomizer implements ServiceTrackerCustomizer {

  public synchronized Object addingService(ServiceReference reference) {
    HttpActivator.checkErrHandler = true;
    return HttpActivator.bc.getService(reference);
  }

  public synchronized void modifiedService(ServiceReference reference, Object service) {
    HttpActivator.checkErrHandler = true;
  }

  public synchronized void removedService(ServiceReference reference, Object service) {
    HttpActivator.checkErrHandler = true;
    HttpActivator.bc.ungetService(reference);
  }

}
