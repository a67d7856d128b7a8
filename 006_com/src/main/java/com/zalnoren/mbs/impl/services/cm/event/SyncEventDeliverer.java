/*
 * Delivers one ConfigurationEvent to each SynchronousConfigurationListener in turn on the calling
 * thread, guarding each call with a timer. Before a call it registers itself with the activator's
 * timer, using the current count as a token, and records the reference, pid and listener. After
 * the call it removes the timer registration and bumps count. If timer() fires while count still
 * equals its token, the listener is logged and removed from the manager's synchronous list.
 * syncListenersLock guards count and the recorded fields that deliverEvent shares with timer().
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.slf4j.MarkerFactory;

class SyncEventDeliverer
  implements TimerListener  {
    private final ConfigurationEventsManager evManager;
    private final ConfigurationEvent event;
    private final BenchmarkUtil benchmark;
    /**
     * Per-event token counter; a timer callback acts only while its token still equals count,
     * meaning the same call is still running.
     */
    private int count = 0;
    private String currentPid;
    private ConfigurationListener currentListener;
    private ServiceReference<?> currentRef;
	

    public SyncEventDeliverer(ConfigurationEventsManager manager, ConfigurationEvent event) {
        evManager = manager;
        this.event = event;
        benchmark = CMActivator.benchmark;
    }


    void deliverEvent() {
        if (evManager.stopEvents) {
            return;
        }

        // The token for the first timer registration, which is 1 for a new deliverer.
        int currentEvent;
        synchronized (evManager.syncListenersLock) {
            currentEvent = ++count;
        }
        // Snapshot of the manager's list, so removals by timer() or serviceChanged affect later
        // events and not this loop; addEvent calls in only when the list is non-null.
        List<ServiceReference<?>> list = new ArrayList<ServiceReference<?>>(evManager.syncListeners);
        if ((list == null) || (list.size() == 0)) {
            return;
        }
        for (int i = 0 ; ; i++) {
            ServiceReference<?> ref;
            synchronized (list) {
                if (list.size() <= i) {
                    return;
                }
                ref = list.get(i);
            }
            if (ref == null) {
                continue;
            }
            // A reference whose service is gone yields null and is skipped without calling
            // ungetService.
            ConfigurationListener listener = 
                    (ConfigurationListener) evManager.bc.getService(ref);
            if (listener == null) {
                continue;
            }
            Timer timer = null;
            synchronized (evManager.serviceLock) {
                // Without a timer the call runs unguarded, and the recorded listener fields are
                // not set for it.
                timer = CMActivator.getTimer();
                if (timer != null) {
                    // one-shot notification after 10 seconds
                    timer.addNotifyListener(this, 
                                            5, 
                                            0, 
                                            10000L, 
                                            currentEvent);
                    // Recorded so that timer() can log and remove the listener if the call
                    // overruns.
                    synchronized (evManager.syncListenersLock) {
                        currentRef = ref;
                        currentPid = event.getPid();
                        currentListener = listener;
                    }
                }
            }
            boolean rm_switch = false;
            if (evManager.resman != null) {
                evManager.resman.switchToBundleContext(ref.getBundle());
                rm_switch = true;
            }
            try {
                benchmark.begin("syncConfigurationEvent");
                if (ConfigurationEventsManager.logger.isDebugEnabled()) {
                    ConfigurationEventsManager.logger.debug("Calling configuration listener {0} for {1}", 
                                                            listener, 
                                                            event);
                }				
                listener.configurationEvent(event);
            } catch (Throwable t) {
                if (ConfigurationEventsManager.logger.isErrorEnabled()) {
                    ConfigurationEventsManager.logger.error("[CM] Error while delivering synchronous event", t);
                }
            } finally {
                if (rm_switch) {
                    evManager.resman.switchToBundleContext(evManager.bc.getBundle());
                }
                benchmark.end("syncConfigurationEvent");
                synchronized (evManager.serviceLock) {
                    if (timer != null) {
                        // Removing with the same token cancels the pending notification once the
                        // call has returned.
                        timer.removeListener(this, currentEvent);
                    }
                }
                evManager.bc.ungetService(ref);
                // Bumping count invalidates the finished call's token. For example, token 1
                // becomes count 2, so a late timer(1) finds no match, and the next listener is
                // registered with token 2.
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

	
    @Override
    public void timer(int param) {
        synchronized (evManager.syncListenersLock) {
            // Both checks must hold: the token must match the running call, and a guarded call
            // must have been recorded.
            if ((count == param) && (currentListener != null)) {
                ConfigurationEventsManager.logger.error("[CM] Synchronous event PID {0} could not be delivered " 
                                                        + "for the preset time, because listener {1} is very slow. " 
                                                        + "Event delivery chain has been interruped.", 
                                                        currentPid, 
                                                        currentListener);
                if (evManager.syncListeners != null) {
                    ConfigurationEventsManager.logger.error(MarkerFactory.getMarker("fault"), 
                                                            "[CM] Synchronous listener {0} could not be notified " 
                                                            + "for the preset time. " 
                                                            + "Event delivery chain has been interruped and the listener has been blacklisted.", 
                                                            currentListener);
                    // Removes the listener from the live list so later events skip it; the call
                    // still running is not interrupted.
                    evManager.syncListeners.remove(currentRef);
                }
            }
        }
    }
    
}
