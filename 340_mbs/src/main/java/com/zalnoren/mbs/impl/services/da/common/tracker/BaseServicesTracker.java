/*
 * Keeps a subclass's core running only while every service named in a fixed list of interfaces is
 * available. A ServiceTracker feeds addingService and removedService, which cache the first
 * instance found for each name in a slot. Once all slots are filled, startCore runs. Losing a
 * cached service runs stopCore and empties its slot, so a later replacement can start the core
 * again. open must be called after construction to begin tracking. trackerLock guards the slots
 * and flags, and starts and stops wake its waiters when they finish.
 */
package com.zalnoren.mbs.impl.services.da.common.tracker;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public abstract class BaseServicesTracker
  implements ServiceTrackerCustomizer
{

  protected BundleContext bc;

  private ServiceTracker tracker;

  /**
   * Slot i holds the service cached for serviceNames[i], or null while that name is still missing.
   */
  private Object[] services;
  private String[] serviceNames;

  private Object trackerLock;

  /**
   * True until open has finished the tracker's initial scan; services arriving during it are only
   * cached and never start the core themselves.
   */
  private boolean isInitializing;
  private boolean isClosed;
  private boolean isCoreStarted;
  /**
   * True while startCore or stopCore is running; callbacks wait on trackerLock until it clears, so
   * a start and a stop never overlap.
   */
  private boolean isCoreProcessing;


  /** Constructor. Tracks a given set of services. */
  public BaseServicesTracker(BundleContext bundleContext, 
      String[] serviceNames) throws InvalidSyntaxException {

    bc = bundleContext;

    services = new Object[serviceNames.length];
    this.serviceNames = serviceNames;

    trackerLock = new Object();

    isClosed = false;
    isCoreProcessing = false;
    isCoreStarted = false;
    isInitializing = true;

    // Builds one OR filter over objectClass, e.g. names {"a.A","b.B"} give
    // "(|(objectClass=a.A)(objectClass=b.B))", so a single tracker sees every wanted interface.
    StringBuffer sb = new StringBuffer(128);
    sb.append('(').append('|');
    for (int i = 0; i < serviceNames.length; i++) {
      sb.append('(').append(Constants.OBJECTCLASS).append('=')
          .append(serviceNames[i]).append(')');
    }
    sb.append(')');

    tracker = new ServiceTracker(bundleContext, 
        bundleContext.createFilter(sb.toString()), this);
  }


  public final void open(long[] t) {
    // The tracker hands already registered services to addingService before this returns, so the
    // start decision for them is made only here.
    tracker.open();
    synchronized (trackerLock) {
      isInitializing = false;

      // Any empty slot means a service is still missing; addingService then starts the core when
      // the last one arrives.
      int i = services.length;
      while (i-- > 0) {
        if (services[i] == null) {
          return;
        }
      }

      isCoreProcessing = true;
    }

    starting(t);
  }

  public final void close() {
    isClosed = true;
    tracker.close();
  }


  public abstract void startCore(BundleContext bc, Object[] services, long[] t);

  public abstract void stopCore();

  public abstract void logError(Throwable e);


  /**
   * The finally marks the core started even if startCore threw, so a later removal still calls
   * stopCore, and notifyAll wakes waiting callbacks.
   */
  private void starting(long[] t){
    try {
      startCore(bc, services, t);
    } catch (Throwable e) {
      logError(e);
    } finally {
      synchronized (trackerLock) {
        isCoreProcessing = false;
        isCoreStarted = true;

        trackerLock.notifyAll();
      }
    }
  }

  // this method should be called only by service tracker
  public final Object addingService(ServiceReference ref) {

    Object service;
    try {
      service = bc.getService(ref);
    } catch (IllegalStateException ex) {
      // bundle is uninstalled
      return null;
    }

    // op 1 ungets the service and returns null so the tracker drops it, 2 starts the core, 3 keeps
    // tracking without starting.
    byte op = 2; // starting

    synchronized (trackerLock) {
      // wait until core is not processing or tracker is closed
      while(!isClosed && !isCoreStarted && isCoreProcessing) {
        try {
          trackerLock.wait();
        } catch (InterruptedException ex) {
          op = 1; // release
          break;
        }
      }

      // service is not needed when closed or core is already started
      if (isClosed || isCoreStarted) {
        op = 1; // release
      }

      if (op == 2) {
        String[] objectClass = (String[])ref.getProperty(Constants.OBJECTCLASS);

        boolean isCachedService = false;

        int i = serviceNames.length;
        // Example: names {A,B}, A cached, a B service arrives: i=1 is empty and matches, so it is
        // filled; i=0 is skipped, op stays 2 and the core starts. A service registered under
        // several wanted names fills each matching empty slot.
        serviceLoop: while (i-- > 0) {
          if (services[i] != null) {
            continue;
          }
          int j = objectClass.length;
          while (j-- > 0) {
            if (serviceNames[i].equals(objectClass[j])) {
              services[i] = service;
              isCachedService = true;
              continue serviceLoop;
            }
          }
          op = 3; // still missing services, keep tracking
        }

        if (isInitializing) {
          // core is started by open()
          op = 3;
        } else {
          // is a requested service
          op = isCachedService ? op : (byte)1;
          isCoreProcessing = op == 2;
        }
      }
    }

    switch(op) {
    case 1: // release
      unget(ref);
      return null;

    case 2: // finish init
      starting(null);
      break;

    default:
      break;
    }
    // Returning the service keeps it tracked, so removedService is called for it later.
    return service;
  }

  public final void modifiedService(ServiceReference ref, Object service){
  }

  public final void removedService(ServiceReference ref, Object service) {

    boolean hasToStopCore = false;

    synchronized (trackerLock) {
      // wait until core is not processing
      while(isCoreProcessing) {
        try {
          trackerLock.wait();
        } catch (InterruptedException ex) {
          break;
        }
      }

      int i = services.length;
      while (i-- > 0) {
        // Slots match by identity, so only a cached instance empties a slot and stops the core;
        // other instances are just released.
        if (services[i] == service) {
          services[i] = null;

          if (isCoreStarted) {
            hasToStopCore = true;

            isCoreProcessing = true;
            isCoreStarted = false;
          }
        }
      }
    }

    if (hasToStopCore) {
      try {
        stopCore();
      } catch (Throwable e) {
        logError(e);
      } finally {
        synchronized (trackerLock) {
          isCoreProcessing = false;
  
          trackerLock.notifyAll();
        }
      }
    }

    // Balances the getService done in addingService for every tracked service.
    unget(ref);
  }


  private void unget(ServiceReference ref) {
    try {
      bc.ungetService(ref);
    } catch (IllegalStateException ex) {
      // bundle is uninstalled
    }
  }

}
