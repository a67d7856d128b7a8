/*
 * Delivers one configuration event synchronously to each synchronous listener in turn, watching
 * every call with a shared timer. deliverEvent copies evManager.syncListeners, then for each
 * reference gets the listener service, registers itself with the timer under a call tag, records
 * the call in the current fields and runs the listener under its bundle's resource-manager
 * context, undoing each step in finally. If timer(int) fires while the tag still matches a call in
 * progress, the slow listener's reference is dropped from syncListeners. count and the current
 * fields are shared between the delivering thread and the timer callback under syncListenersLock.
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.mbs.services.cm.util.CMAsynchDispatcher;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.slf4j.MarkerFactory;

class SyncEventDeliverer implements TimerListener {
  private final ConfigurationEventsManager evManager;
  private final ConfigurationEvent event;
  private final BenchmarkUtil benchmark;

  /**
   * Call tag sequence: it is raised when delivery starts and after each listener call finishes, so
   * a timer notification carrying an older value no longer equals it.
   */
  private int count = 0;
  private String currentPid;
  private ConfigurationListener currentListener;
  private ServiceReference<?> currentRef;

  public SyncEventDeliverer(ConfigurationEventsManager manager, ConfigurationEvent event) {
    this.evManager = manager;
    this.event = event;
    this.benchmark = CMActivator.benchmark;
  }

  @SuppressWarnings("unchecked")
  void deliverEvent() {
    // Checked once at entry, so a stop during delivery does not halt the remaining listeners.
    if (evManager.stopEvents) {
      // no CM service events should be posted after the service is stopped
      return;
    }

    int currentEvent;
    Timer timer = null;

    synchronized (evManager.syncListenersLock) {
      // The raised value tags the first listener call.
      currentEvent = ++count;
    }

    // get the current listeners
    List<ServiceReference<?>> list;

    // get a copy of the listeners collection
    list = new ArrayList<ServiceReference<?>>(evManager.syncListeners);

    // With no synchronous listeners nothing is delivered and no timer is set.
    if (list == null || list.size() == 0)
      return;

    ServiceReference<?> ref;

    // Walks the snapshot by index, so listeners removed from evManager.syncListeners during this
    // delivery are still called here.
    for (int i = 0;; i++) {
      // get the next listener
      ConfigurationListener listener;

      synchronized (list) {
        if (list.size() <= i) {
          break;
        }

        ref = list.get(i);
      }

      if (ref == null) {
        continue;
      }

      // OSGi returns null for a service that is already unregistered, which is skipped.
      listener = (ConfigurationListener) evManager.bc.getService(ref);

      if (listener == null) {
        continue;
      }

      synchronized (evManager.serviceLock) {
        timer = CMActivator.getTimer();
        if (timer != null) {
          // Watches the call for CMAsynchDispatcher.TIMEOUT * 10 (10000 with the default TIMEOUT
          // of 1000) and tags the notification with currentEvent so timer(int) can tell whether it
          // is stale.
          timer.addNotifyListener(this, 5, 0,
              CMAsynchDispatcher.TIMEOUT * 10, currentEvent);
          // The current fields are set only when a timer exists, so timer(int) only acts on
          // watched calls.
          synchronized (evManager.syncListenersLock) {
            currentRef = ref;
            currentPid = event.getPid();
            currentListener = listener;
          }
        }
      }
      boolean rm_switch = false;
      // The listener runs under its own bundle's context in the resource manager; finally switches
      // back to this manager's bundle.
      if (evManager.resman != null) {
        evManager.resman.switchToBundleContext(ref.getBundle());
        rm_switch = true;
      }
      try {
        benchmark.begin("syncConfigurationEvent");
        if (ConfigurationEventsManager.logger.isDebugEnabled()) {
          ConfigurationEventsManager.logger.debug(
              "Calling configuration listener {0} for {1}", listener, event);
        }
        // Every Throwable is caught and logged, so one failing listener does not stop delivery to
        // the rest.
        listener.configurationEvent(event);
      } catch (Throwable e) {
        if (ConfigurationEventsManager.logger.isErrorEnabled()) {
          ConfigurationEventsManager.logger.error(
              "[CM] Error while delivering synchronous event", e);
        }
      } finally {
        if (rm_switch) {
          evManager.resman.switchToBundleContext(evManager.bc.getBundle());
        }
        benchmark.end("syncConfigurationEvent");
        synchronized (evManager.serviceLock) {
          if (timer != null) {
            timer.removeListener(this, currentEvent);
          }
        }
        evManager.bc.ungetService(ref);
        // Clearing currentListener and raising count makes any pending notification stale and
        // gives the next listener its tag, for example the first call is tagged 1, then count
        // becomes 2 for the second.
        synchronized (evManager.syncListenersLock) {
          if (currentListener != null) {
            currentListener = null;
            currentEvent = ++count;
            continue;
          }
        }
      }
    }
  }

  /**
   * Acts only when the tag equals count and a call is in progress; the running call is not
   * interrupted, but its reference is removed from syncListeners.
   */
  public void timer(int event) {
      synchronized (evManager.syncListenersLock) {
        if (count == event && currentListener != null) {
          ConfigurationEventsManager.logger.error("[CM] Synchronous event PID {0} could not be delivered for the preset time, because listener {1} is very slow. Event delivery chain has been interruped.",
              currentPid, currentListener);
          if (evManager.syncListeners != null) {
            ConfigurationEventsManager.logger.error(MarkerFactory.getMarker("fault"),
                "[CM] Synchronous listener {0} could not be notified for the preset time. " +
                "Event delivery chain has been interruped and the listener has been blacklisted.",
                currentListener);
            evManager.syncListeners.remove(currentRef);
          }
        }
      }
  }
}
