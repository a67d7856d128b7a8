/*
 * Shared base for time-driven handlers that act as both rule triggers and conditions and receive
 * Timer notifications. Subclasses keep nextTriggerTime current and supply calculateNextBase.
 * startTimer turns the distance to nextTriggerTime into a one-shot timer. notifyCallback reports a
 * firing to the rule engine callback under the handler's monitor, which dispose also takes around
 * super.dispose.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.time;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.BaseModuleHandler;
import org.eclipse.smarthome.automation.handler.ConditionHandler;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.eclipse.smarthome.automation.handler.TriggerHandler;

abstract class BaseTimeHandler<T extends Module> extends BaseModuleHandler<T>
        implements TriggerHandler, ConditionHandler, TimerListener {

    protected static final String REQUIRED_PROPERTY_MISSING = "Required property %s missing.";

    protected static final String PROPERTY_IS_INVALID = "Property %s has invalid value %s.";

    protected final Timer timer;

    /**
     * Holds the wall-clock millis of the last notification, while the timestamp passed to the
     * callback is the scheduled time.
     */
    protected long previousTriggerTime;

    protected LocalDateTime nextTriggerTime;

    protected RuleEngineCallback ruleEngineCallback;

    protected final String ruleUID;

    public BaseTimeHandler(T module, String ruleUID, Timer timer) {
        super(module);
        this.timer = timer;
        this.ruleUID = ruleUID;
    }

    @Override
    public void dispose() {
        timer.removeListener(this, 0);
        synchronized (this) {
            super.dispose();
        }
    }

    protected void notifyCallback(long timestamp) {
        previousTriggerTime = System.currentTimeMillis();
        Map<String, Object> values = new HashMap<>();
        values.put("timestamp", timestamp);
        synchronized (this) {
            if (ruleEngineCallback != null) {
                ruleEngineCallback.triggered((Trigger) module, values);
            }
        }
    }

    protected void startTimer(LocalDateTime base) {
        // startTimer is called virtually here, so a subclass override can recompute
        // nextTriggerTime from the later base. For example, a target 2 s in the past gives an
        // offset of -2000 and starts a new search from calculateNextBase(base).
        long offset = base.until(nextTriggerTime, ChronoUnit.MILLIS);
        if (offset < 0) {
            startTimer(calculateNextBase(base));
        } else {
            startOneShotTimer(offset);
        }
    }

    protected abstract LocalDateTime calculateNextBase(LocalDateTime base);

    private void startOneShotTimer(long offset) {
        // A zero offset fires synchronously through timer(0) instead of registering with the
        // Timer.
        if (offset == 0) {
            timer(0);
        } else if (offset > 0) {
            timer.addNotifyListener(this, 5, 0, offset, 0);
        }
    }
}
