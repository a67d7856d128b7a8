/*
 * Stores the first ThreadPoolManager service in ServerManager.thpool and its reference in
 * thpoolRef. Later services are not tracked while one is held, and removal clears both fields.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** Tracks ThreadPoolManager service. */
class THPoolTracker implements ServiceTrackerCustomizer {
  public Object addingService(ServiceReference reference) {
    if (ServerManager.thpool != null) return null;
    ServerManager.thpool = (ThreadPoolManager) ServerManager.bc.getService(reference);
    if (ServerManager.thpool != null) {
      ServerManager.thpoolRef = reference;
      return ServerManager.thpool;
    }
    return null;
  }

  public void modifiedService(ServiceReference reference, Object service) {
    // do nothing
  }

  public void removedService(ServiceReference reference, Object service) {
    // An identity check, so only the reference taken in addingService is released.
    if (ServerManager.thpoolRef == reference) {
      ServerManager.bc.ungetService(reference);
      ServerManager.thpoolRef = null;
      ServerManager.thpool = null;
    }
  }
}
