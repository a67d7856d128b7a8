/*
 * Dispatches queued asynchronous events to their handlers on a worker thread, and watches for
 * handlers that run too long. run() takes an event and its handler list from the queue as a pair
 * and walks the list through EventAdminImpl.deliverEvent, storing its position in the inherited i
 * and j fields. When the watchdog is on, timer() is called back by the Timer service and checks
 * whether the handler being served has gone over its timeout. If it has, timer() reports the
 * handler, may blacklist it, moves i and j past it and starts a new dispatcher on this same queue,
 * so the pending event continues.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * All asynchronous event delivery is cached in events instances of this class
 * @see EventAdminImpl
 * @see HandlerWrapper
 * @see SimpleArrayList
 */
public final class ASynchQueue extends HangedCallback implements Runnable, TimerListener {

    /**
     * Holds entries in pairs: each event is followed by its SimpleArrayList of handlers, and run()
     * takes them off with two get() calls in that order.
     */
    Queue events = new Queue(60);
    /**
     * Cleared to make run() return at its next loop; timer() also stops its hang checks once this
     * is false.
     */
    boolean run = true;
    /**
     * Set to false on every exit from run(); timer() stops re-arming itself once this is false.
     */
    boolean active = false;
    /**
     * True while a watchdog timer is scheduled for this queue; timer() clears it when the queue is
     * no longer active, so the next run() schedules a new one.
     */
    boolean timer = false;
    int priority = 0;
    String group = null;
    int handlersCount;

    String thname;

    EventAdminImpl eadmin;

    /**
     * The event currently being delivered.
     */
    Event event = null;

    ASynchQueue(EventAdminImpl eadmin, int priority) {
        this(eadmin, priority, null);
    }

    /**
     * A group name takes precedence over the priority in the dispatcher name; a priority of 0 or
     * less, with no group, gives the plain name.
     */
    ASynchQueue(EventAdminImpl eadmin, int priority, String groupName) {
        this.eadmin = eadmin;
        this.priority = priority;

        thname = (groupName != null ? NLS.fmt("EventAdmin Asynch Group Dispatcher {0}", groupName) :
            (priority > 0 ? NLS.fmt("EventAdmin Asynch Priority Dispatcher {0}", new Integer(priority)) :
                "EventAdmin Asynch Dispatcher"));
        this.group = groupName;
    }

    public void run() {
        /* run; as long as there are requests for dispatching events do that */

        /* to detect successful delivery of the current event and it's handlers */

        int id = this.id;
        boolean timer = false;

        for (;;) {
            synchronized (this) {
                if (!run) {
                    this.active = false;
                    return;
                }
                if (event == null) {

                    if (events.size() == 0) {
                        try {
                            this.wait(5 * 60 * 1000);
                        } catch (Throwable t) {}
                        /* check if we're interrupted, i.e. to finish work */

                        if (events.size() == 0 || !run) {
                            this.active = false;
                            return;
                        }
                    }

                    // Both gets must stay together and in this order, because the queue stores an
                    // event and its handler list side by side.
                    event = (Event) events.get();
                    this.handlers = (SimpleArrayList) events.get();
                }

                // Only one watchdog timer is scheduled per queue; the shared flag is set under the
                // lock, and the timer itself is added after the lock is released.
                if (Activator.useWatchdog && !this.timer) {
                    /* scheduled a timer to check if timeout has occured */
                    timer = this.timer = true;
                }
            }

            if (timer) {
                addTimer(EventAdminImpl.getTimeout(event));
            }

            // A null tracker means the event admin has been stopped, so the pending event is
            // dropped and the thread ends.
            HandlersTracker tracker = EventAdminImpl.tracker;
            if (tracker == null) {
                this.active = false;
                return; /* unregistered/stopped */

            }

            Object perm = null;
            perm = Activator.createTopicPermission(event.getTopic(), "subscribe");

            /* this - should always be this, to check for a timeout or to interrupt */

            HangedCallback hcb = (Activator.useWatchdog ? this : null);

            /* 0 for first loop, 1 if succeeded, 2 if interrupted */

            int state = 0;
            boolean prepare = true;

            /* start from last unprocessed i */

            for (int i = this.i; i < handlers.size; ++i) {
                // Saved before each delivery so that, after a hang, timer() can move on from the
                // exact handler pair being served.
                this.i = i; /* to continue further if the watchdog terminates us */

                // handlers.data holds (SimpleArrayList, Object[]) pairs, so i advances by two per
                // pass: once here through ++i and once in the loop header. j selects the handler
                // inside the current pair.
                state = EventAdminImpl.deliverEvent(event,
                        (SimpleArrayList)handlers.data[i], (Object[])handlers.data[++i],
                        tracker, perm, hcb, id, j, priority, group,
                        prepare);

                // The event, the handlers and the i and j indexes are left as they are, so a
                // dispatcher started from timer() can continue with the next handler.
                if (state == 2) { /* we were interrupted by the watchdog thread due to timeout */
                    /* this.event and this.handlers are not cleared, because they're
                     * needed by the watchdog */
                    return;
                }
                prepare = (state == 0);
            }

            // Reset only after the whole list has been delivered, so the next pass of the loop
            // takes a fresh event from the queue.
            handlers = null;
            event = null;
            j = 0;
            this.i = 0;
        }
    }

    private String toString(HandlerWrapper handler) {
        StringBuffer stringBuffer = new StringBuffer(100);
        SimpleArrayList topics = handler.topics;
        boolean first = true;
        if (topics != null) {
            for (int i = 0; i < topics.size; ++i) {
                if (!first) {
                    stringBuffer.append(',').append(topics.get(i));
                } else {
                    first = false;
                    stringBuffer.append(topics.get(i));
                }
            }
        }
        if ((topics = handler.topicsW) != null) {
            for (int i = 0; i < topics.size; ++i) {
                if (!first) {
                    stringBuffer.append(',').append(topics.get(i)).append("/*");
                } else {
                    first = false;
                    stringBuffer.append(topics.get(i)).append("/*");
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * The argument is passed back to addTimer when the timer is re-armed, so the same interval
     * repeats while the queue stays active.
     */
    public void timer(int event) { /* watchdog callback: checks whether the current handler exceeded the timeout */
        long elapsedTimeInHandleEvent = 0L;
        EventHandler badhandler = null;
        HandlerWrapper hw = null, blacklist = null;
        boolean timer = false;
        boolean newTh = false;
        Event hangedEvent;

        synchronized (this) {
            hangedEvent = null;
            if (run) {
                if (bad != null) {
                    elapsedTimeInHandleEvent = Time.getTick() - time;
                    // The elapsed time is measured from the tick stored in time, which comes from
                    // the inherited callback state. The handler only counts as hanged once that
                    // time is greater than timeout.
                    if (elapsedTimeInHandleEvent > timeout) {
                        hw = bad;
                        badhandler = badService;
                        HandlerWrapper.addHanged(bad, badService);
                        // Incrementing id makes it differ from the value that the blocked run()
                        // loop captured and passes to deliverEvent.
                        ++id;
                        newTh = true; /* better to not start right now from within the watchdog thread - let
                         * finish it */
                        if (Activator.blacklist) {
                            blacklist = bad;
                            bad.blacklisted = true;
                        }
                        // The hanged-handler event is built while the lock is held, but it is
                        // dispatched only after the lock is released.
                        hangedEvent = EventAdminImpl.getHangedHandlerEvent(badService, this.event, bad);
                        bad = null;
                        badService = null;
                        this.timeout = Activator.timeout; /* reset */

                    }
                }
            }
            if (active) {
                timer = true;
            } else {
                this.timer = false;
            }
        }

        if (hangedEvent != null) {
            this.eadmin.dispatchEvent(hangedEvent, hangedEvent.getTopic(), false, true, true, null);
        }

        if (newTh && Activator.log != null) {
            Activator.log.warning(NLS.fmt(
                "[Event Admin] Hanged ASynch EventHandler: {0} with topics {1} loaded by {2} took {3}",
                badhandler, hw != null ? toString(hw) : "",
                (badhandler == null ? null : badhandler.getClass().getClassLoader()),
                String.valueOf(elapsedTimeInHandleEvent)),
            null);
        }

        if (blacklist != null) {
            if (Activator.log != null) {
                Activator.log.warning(
                    NLS.fmt("[Event Admin] Blacklisting Hanged ASynch EventHandler: {0} with topics {1} loaded " +
                        "by {2} took {3}", badhandler, hw != null ? toString(hw) : "",
                        (badhandler == null ? null : badhandler.getClass().getClassLoader()),
                        String.valueOf(elapsedTimeInHandleEvent)),
                    null);
            }

            HandlersTracker tracker = EventAdminImpl.tracker;
            if (tracker != null) {

                synchronized (tracker) {
                    tracker.untrack(blacklist, false);
                }
            }
        }

        if (newTh) {
            HandlersTracker tracker = EventAdminImpl.tracker;
            if (tracker != null) {

                synchronized (tracker) {

                    SimpleArrayList hs = (SimpleArrayList) handlers.data[i];
                    Object[] data = (Object[]) handlers.data[i + 1];
                    int size = 0;
                    // The number of handlers in the current pair is the list size when the array
                    // belongs to the list. Otherwise it is the count of leading non-null entries
                    // in the array.
                    if (hs.data == data) {
                        size = hs.size;
                    } else {
                        while (size < data.length && data[size] != null) {
                            ++size;
                        }
                    }

                    // For example, with size 3 and j 2, the hanged handler was the last one in
                    // this pair, so j becomes 0 and i moves to the next pair.
                    if (j == size - 1) { /* this is the last handler of the current service in the list: go to the next service */

                        j = 0;
                        i += 2;
                    } else {
                        j++;
                    }
                }

                /* start a new dispatcher thread to continue with the next handler */
                this.eadmin.startAsynchQueue(this, false);
            }
        }

        if (timer) {
            addTimer(event);
        }
    }

    /**
     * The notify delay is the timeout plus COMFORT_DELAY_PERIOD, for example 30000 + 200 = 30200.
     * If no Timer service is tracked, only a warning is logged, and no hang check happens for this
     * queue.
     */
    private void addTimer(int timeout) {
        Timer timerLocal = (Timer)eadmin.timerTracker.getService();
        if (timerLocal != null) {
            timerLocal.addNotifyListener(this, 5, 0, timeout + Activator.COMFORT_DELAY_PERIOD, timeout);
        } else if (Activator.log != null) {
            Activator.log.warning(
                NLS.fmt("No timer service available! AsynchQueue may not function properly.", null), null);
        }
    }
}
