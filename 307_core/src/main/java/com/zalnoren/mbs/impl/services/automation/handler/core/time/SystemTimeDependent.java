/*
 * Registers this handler as an OSGi event handler for system-time change events once a rule engine
 * callback is set, then schedules the first trigger. When the timer fires, it reports the
 * scheduled trigger time and reschedules from a base one day later. A time change cancels the
 * pending timer. If the new time lands within one second of the trigger, it fires at once;
 * otherwise it reschedules from the new current time. dispose removes the event registration.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.time;

import com.zalnoren.util.timer.Timer;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Time-based handler checks every change of system time. If the change is within
 * a small time interval, the next task is executed as usual.
 * Otherwise, it starts a new timer with a new time to run the task.
 */
public abstract class SystemTimeDependent<T extends Module> extends BaseTimeHandler<T>
                                        implements EventHandler {

    private ServiceRegistration<EventHandler> registration;
    private final BundleContext context;

    public SystemTimeDependent(T module, String ruleUID, BundleContext context,
                               Timer timer) {
        super(module, ruleUID, timer);
        this.context = context;
    }

    public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
        synchronized (this) {
            this.ruleEngineCallback = ruleCallback;
        }
        // Limits delivery to the system-time CHANGED topic only.
        final Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("event.topics", "com/zalnoren/mbs/util/systemtime/SystemTimeEvent/CHANGED");
        registration = AccessController
            .doPrivileged(new PrivilegedAction<ServiceRegistration<EventHandler>>() {
                public ServiceRegistration<EventHandler> run() {
                    return context.registerService(
                        EventHandler.class, SystemTimeDependent.this, properties);
                }
            });
        // The first schedule is computed only after the handler is registered, from the current
        // wall-clock time.
        startTimer(LocalDateTime.now());
    }

    @Override
    public void dispose() {
        if (registration != null) {
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run() {
                    registration.unregister();
                    // Clearing the field makes a second dispose skip the unregister call.
                    registration = null;
                    return null;
                }
            });
        }
        super.dispose();
    }

    @Override
    public void timer(int event) {
        // Read before startTimer, because startTimer in SunPosition overwrites nextTriggerTime;
        // the callback receives the planned trigger time, not the actual firing time.
        long timestamp = nextTriggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        startTimer(calculateNextBase(LocalDateTime.now()));
        notifyCallback(timestamp);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event) {
        // The pending timer is removed first, so the old schedule cannot fire while the new time
        // is being evaluated.
        timer.removeListener(this, 0);
        long newTime = (Long) event.getProperty("newTime");
        long nextTrigger = nextTriggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Example: a new time of 10:00:00.500 against a trigger at 10:00:00 differs by 500 ms and
        // fires now; a two-hour jump reschedules instead.
        if (Math.abs(newTime - nextTrigger) <= 1000) {
            timer(0);
        } else {
            startTimer(LocalDateTime.now());
        }
    }

    @Override
    protected LocalDateTime calculateNextBase(LocalDateTime base) { return base.plusDays(1); }

}
