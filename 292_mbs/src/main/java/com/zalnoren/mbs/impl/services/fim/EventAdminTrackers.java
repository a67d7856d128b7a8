package com.zalnoren.mbs.impl.services.fim;

import com.zalnoren.util.hash.HashLongObjNS;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stores {@link EventAdmin} service trackers of all bundles that use functional items.
 * Implements per bundle uniqueness of {@link ServiceTracker} instances.
 * Drops the stored service trackers of a bundle on bundle stopping.
 *
 */
public class EventAdminTrackers implements SynchronousBundleListener {

  /*
   * Mapping <bundle id> -> <ServiceTracker>
   */
  private static final HashLongObjNS EVENT_TRACKERS = new HashLongObjNS(9, 1.0);

  /*
   * Mapping <bundle id> -> <using counter>
   */
  private static final HashLongObjNS EVENT_TRACKERS_COUNTER = new HashLongObjNS(9, 1.0);

  private static final Object LOCK = new Object();

  private static final Integer INITIAL_VALUE = 1;


  /**
   * Constructor adds itself as SynchronousBundleListener
   */
  EventAdminTrackers(BundleContext bc) {
    bc.addBundleListener(this);
  }

  /**
   * Removes itself as BundleListener.
   */
  void close(BundleContext bc) {
    bc.removeBundleListener(this);
  }

  /**
   * Gets and opens ServiceTracker for EventAdmin service only in case if tracker
   * is not opened for the given bundle yet.
   *
   * @param bc
   *          bundle context of the requester
   */
  public static void openEventAdminTracker(BundleContext bc) {
    // A tracker is opened once per bundle id, and a count records how many open calls share it.
    ServiceTracker tracker = null;
    long key = bc.getBundle().getBundleId();
    

    synchronized (LOCK) {
      tracker = (ServiceTracker) EVENT_TRACKERS.get(key);
    } 

    // The lookup and the insert happen under separate locks, so two threads for the same bundle
    // can both open a tracker; the later one closes its own and shares the stored one.
    if (tracker == null) {
      tracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
      if(Log.getDebugEvent()){
        Log.debugEvent("Open EventAdmin tracker '" + tracker + "' for bundle context " + key);
      }
      // The tracker is opened outside the lock, so the ServiceTracker callbacks never run while
      // LOCK is held.
      tracker.open(true);

      ServiceTracker existing = null;
      synchronized (LOCK) {
        existing = (ServiceTracker) EVENT_TRACKERS.get(key);
        if (existing == null) {
          EVENT_TRACKERS.put(key, tracker);
          EVENT_TRACKERS_COUNTER.put(key, INITIAL_VALUE);
        } else {
          countUse(key);
        }
      }
      if (existing != null) {
        tracker.close();
      }
    } else {
      synchronized (LOCK) {
        countUse(key);
      }
    }
  }

  /**
   * Counts one more open call for the bundle; the caller holds LOCK.
   */
  private static void countUse(long key) {
    Integer counter = (Integer) EVENT_TRACKERS_COUNTER.get(key);
    // A missing counter is treated as a first use: the count becomes 1 and is not incremented
    // from zero.
    EVENT_TRACKERS_COUNTER.put(key,
        counter == null ? INITIAL_VALUE : Integer.valueOf(counter.intValue() + 1));
  }

  /**
   * Closes ServiceTracker for EventAdmin service only in case if it is not used
   * by another functional items of the given bundle.
   *
   * @param bc
   *          bundle context of the requester
   */
  public static void closeEventAdminTracker(BundleContext bc) {
    // Each call undoes one open call; the tracker is closed only when the last user releases it.
    ServiceTracker tracker = null;
    long key = bc.getBundle().getBundleId();

    synchronized (LOCK) {
      Integer counter = (Integer) EVENT_TRACKERS_COUNTER.get(key);
      int count = counter == null ? 0 : counter.intValue();
      // A count of 0 (no entry) or 1 removes both map entries. For example, with a count of 3, the
      // count becomes 2 and the tracker stays open.
      if (count < 2) {
        tracker = (ServiceTracker) EVENT_TRACKERS.remove(key);
        EVENT_TRACKERS_COUNTER.remove(key);
      } else {
        EVENT_TRACKERS_COUNTER.put(key, count - 1);
      }
    } 

    if (tracker != null) {
      if(Log.getDebugEvent()){
        Log.debugEvent("Close EventAdmin tracker " + tracker + " for bundle id " + key);
      }
      // The tracker is closed outside the lock, like in the open path.
      tracker.close();
    }
  }

  /**
   * Gets the {@link EventAdmin} service by the tracker for the given item.
   *
   * @param bc
   *          bundle context of the requester
   * @param uid
   *          uid of the requested item
   * @return EventAdmin instance.
   * @throws IllegalStateException
   *           in case if service tracker does not exist for the given bundle context
   *           or the EventAdmin service is not available.
   */
  public static EventAdmin getEventAdmin(BundleContext bc, String uid) {
    // This returns the EventAdmin service or throws IllegalStateException; the return null
    // statements after the throw calls are never reached.
    ServiceTracker tracker;
    synchronized (LOCK) {
      tracker = (ServiceTracker) EVENT_TRACKERS.get(bc.getBundle().getBundleId());
    }

    if (tracker == null) {
      Activator.throwIllegalStateException("EventAdmin is not available for functional item: " +
          uid, Log.EVENT);
      return null;
    }

    EventAdmin eventAdmin = (EventAdmin) tracker.getService();
    if (eventAdmin == null) {
      Activator.throwIllegalStateException("EventAdmin is not available for functional item: " +
          uid, Log.EVENT);
      return null;
    }

    return eventAdmin;
  }

  /**
   * Gets bundle listening events. Drops the stored tracker of a stopped bundle
   * and reports functional items whose unregister method was not called.
   *
   * @param event
   *          bundle changed event
   */
  public void bundleChanged(BundleEvent event) {
    switch (event.getType()) {

      // STOPPED drops the bundle's tracker and its count without closing the tracker. If an entry
      // was still present, the bundle did not balance its open calls with close calls.
      case BundleEvent.STOPPED: {
        long key = event.getBundle().getBundleId();
        ServiceTracker tracker;
        synchronized (LOCK) {
          tracker = (ServiceTracker) EVENT_TRACKERS.remove(key);
          EVENT_TRACKERS_COUNTER.remove(key);
          if(Log.getDebugEvent()){
            Log.debugEvent("EventAdmin removed on stopping bundle " + key);
          }
        }

        if (tracker != null) {
          if (Log.getDebugItems()) {
            Log.debugItems("There are AbstractFunctionalItems which unregister method is "
              + "not called by bundle id: " + key, null);
          }
        }
        break;
      }

      default:
        break;
    }
  }

}
