/*
 * Delivers OSGi events asynchronously. postEvent appends to an array-backed FIFO under queueLock,
 * and the thread launched by start takes events from the head and hands them to EventAdmin, found
 * through a ServiceTracker opened in the constructor. postDirectEvent skips the queue and posts on
 * the caller's thread. close sets isClosed, drops the queue and wakes the waiting thread, then
 * closes the tracker. Queued events are delivered only after start has been called.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import java.util.ArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class EventsManager implements Runnable {
    private ServiceTracker<EventAdmin, EventAdmin> eventTracker;
    /**
     * Starts with 32 slots and doubles when full; only the first queueSize entries are in use,
     * with the oldest at index 0.
     */
    private Event[] queue = new Event[32];
    private int queueSize = 0;
    private boolean isClosed = false;
    private Object queueLock = new Object();
    /**
     * Built in reverse of the apiManagers order and scanned from its end, so logEvent asks the API
     * managers in their original order. Example: apiManagers [DA, HDM] gives [HDM, DA], and the DA
     * manager is asked first.
     */
    private ArrayList<ApiEventsManager> apiEventsManagers;

    public EventsManager(BundleContext bc, ArrayList<ApiManager> apiManagers) {
        apiEventsManagers = new ArrayList<>(apiManagers.size());
        int i = apiManagers.size();
        while (i-- > 0) {
            apiEventsManagers.add(apiManagers.get(i).getApiEventsManager());
        }
        
        this.eventTracker = new ServiceTracker<>(bc, EventAdmin.class, null);
        this.eventTracker.open();
    }

    public void start() {
        new Thread(this, "Device Access Events Thread").start();
    }
    
    public void close() {
        synchronized (queueLock) {
            if (isClosed) {
                return;
            }

            isClosed = true;

            queueSize = 0;
            queue = null;
            // Wakes the events thread if it is waiting; it then sees isClosed and returns.
            queueLock.notify();
        }

        eventTracker.close();
    }

    public void postEvent(Event event) {
        synchronized (queueLock) {
            if (isClosed) {
                return;
            }

            postEventInternal(event);
            
            // Wakes the events thread if it is blocked on an empty queue.
            queueLock.notify();
        }
    }

    private void postEventInternal(Event event) {
        logEvent(event, false);

        // Example: the 33rd pending event finds all 32 slots used, so the array grows to 64 and
        // the old entries are copied over.
        if (queueSize == queue.length) {
            Event[] temp = this.queue;
            queue = new Event[queueSize * 2];
            System.arraycopy(temp, 0, queue, 0, queueSize);
        }
        queue[queueSize++] = event;
    }
    
    public void postDirectEvent(Event event) {
        postEvent(null, event);
    }

    public void run() {
        try {
            EventAdmin eventAdmin = null;

            Event event;
            while (true) {
                synchronized (queueLock) {
                    while (queueSize == 0) {
                        if (isClosed) {
                            return;
                        }

                        // The cached EventAdmin is dropped whenever the queue runs empty, so the
                        // next event after an idle period fetches a fresh one from the tracker.
                        eventAdmin = null;
                        
                        queueLock.wait();
                    }

                    if (isClosed) {
                        return;
                    }

                    event = this.queue[0];
                    // Removing the head shifts the rest down one slot. Example: with 3 events,
                    // queueSize becomes 2 and entries 1..2 move to 0..1; slot 2 is then cleared to
                    // release its reference.
                    if (--queueSize > 0) {
                        System.arraycopy(this.queue, 1, this.queue, 0, queueSize);
                    }
                    this.queue[queueSize] = null;
                }

                try {
                    eventAdmin = postEvent(eventAdmin, event);
                } catch (RuntimeException x) {
                    LogInternal.errorEvents(x.getMessage(), x);
                    // The cached EventAdmin is dropped so the next event fetches it again.
                    eventAdmin = null;
                    continue;
                }
                // When no EventAdmin is available, every event still queued is discarded rather
                // than kept for later.
                if (eventAdmin == null) {
                    synchronized (queueLock) {
                        if (isClosed) {
                            return;
                        }
                        while (queueSize > 0) {
                            queue[--queueSize] = null;
                        }
                    }
                }
            }
        } catch (Throwable x) {
            // Unchecked failures or an interrupted wait end the thread; they are logged only if
            // close has not been called.
            if (!isClosed) {
                LogInternal.errorEvents(x.getMessage(), x);
            }
        }
    }
    
    /**
     * Returns the EventAdmin it used, or null if none could be obtained, so run can cache it. A
     * null argument forces a tracker lookup, as postDirectEvent does on every call.
     */
    private EventAdmin postEvent(EventAdmin eventAdmin, Event event) {
        logEvent(event, true);

        if (eventAdmin == null) {
            try {
                eventAdmin = this.eventTracker.getService();
            } catch (IllegalStateException x) {
                // log for this is done after that
            }
        }
        if (eventAdmin == null) {
            if (LogInternal.getDebugEvents()) {
                LogInternal.debugEvents("EventAdmin is not available");
            }
        } else {
            eventAdmin.postEvent(event);
        }
        return eventAdmin;
    }

    /**
     * Events are always logged when queued, but on delivery only when event debugging is on; the
     * first ApiEventsManager that returns true ends the scan.
     */
    private void logEvent(Event event, boolean isEventThread) {
        if (isEventThread && !LogInternal.getDebugEvents()) {
            return;
        }
        
        int i = apiEventsManagers.size();
        while (i-- > 0) {
            if (apiEventsManagers.get(i).logEvent(event, isEventThread)) {
                return;
            }
        }
    }
}
