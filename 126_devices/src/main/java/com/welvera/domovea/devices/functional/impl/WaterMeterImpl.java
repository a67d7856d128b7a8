/*
 * Tracks water flow for a meter and raises an 'isWaterLeaking' flag when flow stays positive for a
 * configured number of seconds. Each flow update from the parent energy device passes through
 * updateFlow: a positive flow arms a one-shot notification from the shared Timer service, and a
 * zero or negative flow disarms it and clears the flag. When the timer fires, timer() sets the
 * flag to true. Changing the duration while the flag is true clears the flag and restarts the
 * countdown. The timerAlreadyStarted field, guarded by this object's monitor, keeps a second
 * positive flow update from arming a second notification.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.functional.WaterMeter;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.util.timer.Timer;

import java.util.Map;

public class WaterMeterImpl extends AbstractEnergyDevice implements WaterMeter {
    
    /**
     * Converts the configured duration from seconds to the milliseconds the Timer expects; because
     * it is a long, timeForWaterLeak * TO_MILLISECONDS is computed in long arithmetic, so 60
     * becomes 60000 without int overflow.
     */
    private static final long TO_MILLISECONDS = 1000L;
    
    /**
     * Null means no flow has been seen yet; updateFlow initialises it to false on the first
     * positive flow.
     */
    @PropertyReset("isWaterLeaking")
    private Boolean isWaterLeaking;
    
    /**
     * Seconds of continuous positive flow before the flag turns true; null or 0 disables the
     * timer.
     */
    @PropertyOption(isPersistable = true, name="timeForWaterLeak")
    private Integer timeForWaterLeak;
    
    /**
     * True between a successful addNotifyListener call and the next stopTimerWaterIsLeaking; read
     * and written only under this object's monitor.
     */
    private boolean timerAlreadyStarted = false;

    protected WaterMeterImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> caller) {
        super(uid, properties, caller);
    }

    @Override
    public Integer getTimeForWaterLeak() {
        logDebug("getTimeForWaterLeak : {}", this.timeForWaterLeak);
        return this.timeForWaterLeak;
    }

    @Override
    public void setTimeForWaterLeak(Integer timeForWaterLeak) {
        logInfo("setTimeForWaterLeak({})", timeForWaterLeak);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        
        checkInRange(timeForWaterLeak, "timeForWaterLeak");
        
        final Integer oldTimeForWaterLeak = this.timeForWaterLeak;
        this.timeForWaterLeak = timeForWaterLeak;
        fireUpdatedValue("timeForWaterLeak", this.timeForWaterLeak, oldTimeForWaterLeak);
        
        // Restart timer with new duration
        if ((this.isWaterLeaking != null) && (this.isWaterLeaking)) {
            // The flag is cleared before re-arming so the new duration starts from zero rather
            // than leaving the meter reporting a leak.
            updateWakerLeakingStatus(false);
            stopTimerWaterIsLeaking();
            startTimerWaterIsLeaking();
        }
    }

    @Override
    public Boolean getIsWaterLeaking() {
        logDebug("getIsWaterLeaking : {}", this.isWaterLeaking);
        return this.isWaterLeaking;
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * If flow > 0, set 'isWaterLeaking' to false when still unknown and start timer (timer will set 'isWaterLeaking' to true when the timer will end)<br>
     * If flow = 0, stop and cancel timer if exists to stop the timing, and set 'isWaterLeaking' to false<br>
     *  
     */
    @Override
    protected void updateFlow(Number newFlow) {
        super.updateFlow(newFlow);

        // Flow is read back through getFlow after the parent has stored it, so the comparison uses
        // the value as the parent keeps it, not the raw newFlow argument.
        if (getFlow() > 0) {
            if (this.isWaterLeaking == null) {
                updateWakerLeakingStatus(false);
            }
            // Called on every positive update, but arms only once; the countdown therefore
            // measures time since flow first became positive, not since the latest update.
            startTimerWaterIsLeaking();
        } else {
            stopTimerWaterIsLeaking();
            updateWakerLeakingStatus(false);    
        }
    }
    
    /**
     * Fires an update event on every call, even when the value is unchanged, passing the previous
     * value (possibly null) as the old value.
     */
    void updateWakerLeakingStatus(boolean isLeaking) {
        logInfo("updateWakerLeakingStatus : {}", isLeaking);
        final Boolean oldValue = this.isWaterLeaking;
        this.isWaterLeaking = isLeaking;
        fireUpdatedValue("isWaterLeaking", this.isWaterLeaking, oldValue);
    }

    @Override
    protected double getFlowFactor() {
        return 1000.0;
    }

    @Override
    public void timer(int timerId) {
        // 10002 is the same id passed to addNotifyListener and removeListener below; any other id
        // goes to the parent's timers.
        if (timerId == 10002) {
            updateWakerLeakingStatus(true);
        } else {
            super.timer(timerId);
        }
    }
    
    @Override
    protected void stopAllTimersOnUnregister() {
        // The parent's timers are stopped first, then the leak timer, so no leak notification can
        // arrive once the device is unregistered.
        super.stopAllTimersOnUnregister();
        stopTimerWaterIsLeaking();
    }

    private void startTimerWaterIsLeaking() {
        // A duration of zero or less never arms the timer, so with that setting the flag stays
        // false however long water flows.
        if ((this.timeForWaterLeak != null) && (this.timeForWaterLeak > 0)) {
            logInfo("startTimerWaterIsLeaking : Starting timer... [{} s]", this.timeForWaterLeak);
            final int timerDuration = this.timeForWaterLeak;
            synchronized (this) {
                if (this.timerAlreadyStarted) {
                    logInfo("startTimerWaterIsLeaking : Timer already started ! [{} s]", timerDuration);
                } else {
                    final Timer timer = getTimer();
                    if (timer != null) {
                        // The listener is registered under id 10002 with a delay of timerDuration
                        // * TO_MILLISECONDS, e.g. 30 s gives 30000 ms.
                        timer.addNotifyListener(this, 5, 0, timerDuration * TO_MILLISECONDS, 10002);
                        this.timerAlreadyStarted = true;
                        logInfo("startTimerWaterIsLeaking : Timer started ! [{} s]", timerDuration);    
                    } else {
                        logError("Timer reference is null. Water meter device [{}] cannot automatically 'updateWakerLeakingStatus(true)'. "
                                + "This might be a major issue, please check that ZalnoRen Timer Service implementation is available.",
                                getUID());
                    }
                }
            }
        } else {
            logDebug("startTimerLeak : No need to start timer when timeForWaterLeak is null or < 0 [{}]", this.timeForWaterLeak);
        }
    }

    /**
     * Synchronized with the block in startTimerWaterIsLeaking so a stop cannot run between the
     * check and the set of timerAlreadyStarted.
     */
    private synchronized void stopTimerWaterIsLeaking() {
        logInfo("stopTimerWaterIsLeaking");
        final Timer timer = getTimer();
        if (timer != null) {
            timer.removeListener(this, 10002);
        } else {
            logWarn("Timer reference is null. Water meter device [{}] cannot stop existing timer. "
                    + "This might be a major issue, please check that ZalnoRen Timer Service implementation is available.",
                    getUID());
        }
        // Reset even when the Timer reference is null, so a later start will try again to
        // register.
        this.timerAlreadyStarted = false;
    }
}
