/*
 * Runs the system time bundle: start registers a configuration object as a ManagedService, opens
 * an EventAdmin tracker, registers SystemTimeAdminImpl with remote-export properties, and starts a
 * polling thread that posts SystemTimeEvents when the wall clock, or optionally the local
 * date-time, jumps. The thread and the admin implementation share the configuration and the
 * tracker. The thread rereads the poll period and tolerance on each cycle, so configuration
 * updates apply on the next poll. stop interrupts the thread, then closes the tracker and
 * unregisters both services.
 */
package com.zalnoren.mbs.impl.services.util.systemtime;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.systemtime.SystemTimeAdmin;
import com.zalnoren.mbs.services.systemtime.SystemTimeEvent;

import java.time.LocalDateTime;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator for System Time service.
 *
 */
public class Activator implements BundleActivator {

    private ServiceRegistration<SystemTimeAdmin> regSystemTime;
    private ServiceRegistration<ManagedService> regManaged;

    TimeConfiguration config;
    ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker;

    /** Time of previously set time via the request to {@link SystemTimeAdmin#setCurrentTimeMillis(long)}. */
    private Long oldTimeForSetMethod = new Long(System.currentTimeMillis());
    private Thread timeChangeDetector;
    /**
     * Set once in start; only the exact string "true" in the system property enables the local DST
     * check.
     */
    private boolean checkLocalDSTChange;

    public void start(final BundleContext context) throws Exception {
        this.checkLocalDSTChange = "true".equals(System.getProperty("mbs.systemtime.checkLocalDSTChange"));

        // First make sure we have config
        config = Configurable.createConfigurable(TimeConfiguration.class, (Map) null);
        // The same dictionary is reused for the second registration with its PID replaced, so the
        // ManagedService is registered before that change.
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put(Constants.SERVICE_PID, TimeConfiguration.class.getName());
        regManaged = context.registerService(ManagedService.class, config, props);

        // SystemTimeAdmin:
        props.put(Constants.SERVICE_PID, "SystemTimeService");
        props.put("service.exported.interfaces",
            new String[] { SystemTimeAdmin.class.getName() });
        props.put("remote.exported.methods",
            new String[] {"SystemTimeService/setCurrentTimeMillis",
                          "SystemTimeService/syncHwClock" });
        // Posting time change events:
        eventAdminTracker = new ServiceTracker<EventAdmin, EventAdmin>(context, EventAdmin.class, null);
        eventAdminTracker.open();

        // The admin receives the value oldTimeForSetMethod holds at this moment as its initial
        // previous time.
        SystemTimeAdminImpl stsi = new SystemTimeAdminImpl(config, eventAdminTracker, oldTimeForSetMethod);
        regSystemTime = context.registerService(SystemTimeAdmin.class, stsi, props);

        timeChangeDetector = new Thread("Time change detection") {
            @Override
            public void run() {
                long oldTime = System.currentTimeMillis();
                while (true) {
                    int pollTime = config.timeChangeCheckPeriod();
                    LocalDateTime last = LocalDateTime.now();
                    try {
                        Thread.sleep(pollTime);
                    } catch (InterruptedException e) {
                        // stop interrupts the thread, and this is the only way out of the loop.
                        break;
                    }

                    boolean localChangePosted = false;
                    if (Activator.this.checkLocalDSTChange) {
                        // Time eliminating DST:
                        long timeChange = checkLocalDSTChange(last, pollTime);
                        // If there is a change we also fire SystemTimeEvent that removes the pollTime:
                        if (timeChange != 0) {
                            // Subtracting pollTime leaves only the jump: for a one hour forward
                            // shift with a 1000 ms poll, the difference is about 3,601,000 ms and
                            // the event carries about 3,600,000.
                            postTimeChangeEvent(new SystemTimeEvent(timeChange - pollTime));
                            localChangePosted = true;
                        }
                    }

                    // Handling other changes:
                    long newTime = System.currentTimeMillis();
                    // The expected time is the previous reading plus the sleep. With pollTime 1000
                    // and tolerance 5000, a reading 8000 ms past oldTime deviates by 7000 and
                    // posts an event with the new and expected times.
                    if (!localChangePosted && Math.abs(newTime - (oldTime + pollTime)) > config.timeChangeTolerance()) {
                        postTimeChangeEvent(new SystemTimeEvent(newTime, oldTime + pollTime));
                    }
                    // Notice, that DST change (+/- 1hour) would not trigger any "regular" event:
                    oldTime = System.currentTimeMillis();
                    // Also save the current time:
                    oldTimeForSetMethod = new Long(oldTime);
                }

            }

            // Detect whether the local date-time fields changed (i.e. DST) between 'last' and now().
            // Return 0 when now() is within 'pollTime' plus the tolerance from 'last' i.e. there is no time change,
            // otherwise the difference in milliseconds.
            private long checkLocalDSTChange(LocalDateTime last, long pollTime) {
                long diff = getDifferenceInMillis(LocalDateTime.now(), last);
                // The tolerance is widened by pollTime because the sleep itself moves the local
                // time forward by about that much.
                if (Math.abs(diff) < config.timeChangeTolerance() + pollTime)
                    return 0l;
                else
                    return diff;
            }
        };
        timeChangeDetector.start();
    }

    /**
     * The thread is interrupted and given up to one second to end before the tracker it posts
     * through is closed. Each step nulls its field, so a repeated stop skips it.
     */
    public void stop(BundleContext context) throws InterruptedException {
        if (null != timeChangeDetector) {
            this.timeChangeDetector.interrupt();
            this.timeChangeDetector.join(1000l);
            this.timeChangeDetector = null;
        }
        if (null != eventAdminTracker) {
            eventAdminTracker.close();
            eventAdminTracker = null;
        }
        if (null != regSystemTime) {
            regSystemTime.unregister();
            regSystemTime = null;
        }
        if (null != regManaged) {
            regManaged.unregister();
            regManaged = null;
        }
    }

    /**
     * Only hour, minute and second are compared, and a day change counts as 24 hours in either
     * direction. For example, from 00:00:05 on the 2nd to 23:59:58 on the 1st gives
     * (0+24-23)*60+0-59 = 1 minute, then 1*60+5-58 = 7 s, so 7000 is returned.
     */
    static long getDifferenceInMillis(LocalDateTime from, LocalDateTime to) {
        // A change of the day of month adds or removes 24 hours:
        int carriage = 0;
        if (from.getDayOfMonth() != to.getDayOfMonth()) {
            carriage = from.isAfter(to) ? 24 : -24;
        }
        long diff = (from.getHour() + carriage - to.getHour()) * 60 + from.getMinute() - to.getMinute();
        diff = diff * 60 + from.getSecond() - to.getSecond();
        return (diff * 1000);
    }

    /**
     * postEvent delivers asynchronously, and the event is dropped when no EventAdmin is available.
     */
    private void postTimeChangeEvent(SystemTimeEvent event) {
        EventAdmin eventAdmin = eventAdminTracker.getService();
        if (null != eventAdmin) {
            eventAdmin.postEvent(event);
        }
    }

}
