/*
 * Base for timer-driven triggers that fire a rule callback at nextTriggerTime, reschedule after
 * each firing and re-plan when a system time change event arrives. Subclasses must set
 * nextTriggerTime before startTimer, timer or handleEvent runs, since all three read it.
 * calculateNextBase supplies the next base after a firing, one day later by default. The instance
 * registers for the system time CHANGED topic when a BundleContext is given. close stops the
 * timer, drops the callback and unregisters.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger;

import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public abstract class SystemTimeDependent implements TimerListener, EventHandler, AutoCloseable {
    
    private ServiceRegistration<EventHandler> registration;
    protected Timer timer;
    protected TriggerHandlerCallback callback;
    protected LocalDateTime nextTriggerTime;
    
    public SystemTimeDependent(BundleContext context, Timer timer, TriggerHandlerCallback callback) {        
        this.timer = timer;
        this.callback = callback;
        
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put("event.topics", "com/zalnoren/mbs/util/systemtime/SystemTimeEvent/CHANGED");
        // With a null context no listener is registered, and close then has nothing to unregister.
        if (context != null) {
            registration = AccessController.<ServiceRegistration<EventHandler>>doPrivileged(new PrivilegedAction<ServiceRegistration<EventHandler>>() {

                @Override
                public ServiceRegistration<EventHandler> run() {
                    return context.registerService(EventHandler.class, SystemTimeDependent.this, properties);
                }
            });
        }
    }
    
    /**
     * The outputs carry only the timestamp. The callback is read once, so a concurrent close
     * cannot null it between the check and the call.
     */
    protected void notifyCallback(long timestamp) {
        Map<String, Object> outputValues = new HashMap<>(); 
        outputValues.put("timestamp", timestamp);
        TriggerHandlerCallback ruleCallback = callback;
        if (ruleCallback != null) {
            ruleCallback.triggered(outputValues);
        }
    }
    
    protected void startTimer(LocalDateTime base) {
        if (timer != null) {
            // offset is the delay in milliseconds from base to nextTriggerTime. If it is negative,
            // because the target has passed, the call is retried with base moved forward by
            // calculateNextBase. Subclasses that override startTimer recompute nextTriggerTime
            // from that new base. A zero offset fires at once through timer(0).
            long offset = base.until(nextTriggerTime, ChronoUnit.MILLIS);
            if (offset < 0) {
                startTimer(calculateNextBase(base));
            } else if (offset == 0) {
                timer(0);
            } else {                
                timer.addNotifyListener(this, 5, 0, offset, 0);
            }
        }
    }
    
    protected void stopTimer() {
        if (timer != null) {
            timer.removeListener(this, 0);
        }
    }

    @Override
    public void close() {
        stopTimer();
        this.callback = null;
        if (this.registration != null) {
            AccessController.<Void>doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    registration.unregister();
                    registration = null;                    
                    return null;            
                }
            });
        }
    }

    @Override
    public void timer(int event) {
        // The timestamp is read before rescheduling, since subclasses that override startTimer
        // overwrite nextTriggerTime. The next timer starts before notifying, so a callback that
        // throws does not end the schedule.
        long timestamp = nextTriggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();                        
        startTimer(calculateNextBase(LocalDateTime.now()));
        notifyCallback(timestamp);
    }

    @Override
    public void handleEvent(Event event) {
        stopTimer();
        // The event must carry newTime as a Long that can be compared with nextTriggerTime in
        // epoch milliseconds in the system zone. A missing value fails the unboxing.
        long newTime = (Long) event.getProperty("newTime");
        long nextTrigger = nextTriggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // a system time change landing within a second of the next trigger fires it right away
        if (Math.abs(newTime - nextTrigger) <= 1000) {
            timer(0);
        } else {
            startTimer(LocalDateTime.now());
        }
    }
    
    protected LocalDateTime calculateNextBase(LocalDateTime base) {
        return base.plusDays(1);
    }

}
