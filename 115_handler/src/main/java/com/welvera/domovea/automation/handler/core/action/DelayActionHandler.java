/*
 * Blocks the calling thread for a configured delay. execute registers this handler with the Timer,
 * then waits on a monitor until timer() reports the delay event code or dispose() releases it. The
 * delayPassed flag links the waiting thread to those two callbacks, and the delay must be a whole
 * number.
 */
package com.welvera.domovea.automation.handler.core.action;

import com.welvera.domovea.automation.handler.type.action.DelayActionConstants;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.math.BigDecimal;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.config.core.Configuration;

public class DelayActionHandler extends AbstractActionHandler
        implements DelayActionConstants, TimerListener {

    /**
     * This monitor is static, so all instances share it. notifyAll wakes every waiter, and each
     * one rechecks its own delayPassed.
     */
    private static final Object LOCK = new Object();
    
    static final int EVENT_CODE_TIMER_DELAY = 0;

    private long delay;

    private Timer timer;

    private Boolean delayPassed = false;

    public DelayActionHandler(Action module, Timer timer) {
        super(module);

        if (timer == null)
            throw new IllegalArgumentException(getMessageForParameterNull("timer"));
        this.timer = timer;
        
        verifyConfigurationModule(module.getConfiguration());
    }

    private void verifyConfigurationModule(Configuration configuration) {
        Object value = configuration.get("delay");
        if (value == null) {
            throw new IllegalArgumentException(getMessageForParameterNull("delay"));
        }
        if (value instanceof Number) {
            // Trailing zeros are stripped, so a Double such as 1000.0 becomes "1000" and parses. A
            // fractional value such as 1.5 stays "1.5", and Long.parseLong throws
            // NumberFormatException.
            delay = Long.parseLong(new BigDecimal(value.toString()).stripTrailingZeros().toPlainString());
        } else {
            throw new IllegalArgumentException(getMessageForParameterValueNotCorrect("delay"));
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> context) {
    	logger.debug(module.getId()+" executing");
        // The flag is reset before registering, so a second execute waits for a fresh timer
        // notification.
        delayPassed = false;
        try {
            synchronized (LOCK) {
            	logger.debug(module.getId()+" : the timer adds a listener "+EVENT_CODE_TIMER_DELAY+".");
            	timer.addNotifyListener(this, 10, EVENT_CODE_TIMER_DELAY, delay, 0);
                // The loop guards against spurious wake-ups and against notifyAll calls meant for
                // other instances.
                while (!delayPassed)
                    LOCK.wait();
            }
        }
        catch (InterruptedException ie) {
            // On interrupt the wait ends early, and execute returns as if the delay had passed.
            logger.warn("Action {} has been interrupted.\n{}", module.getId(), ie);
        }
        logger.debug(module.getId()+" executed");
        return null;
    }

	@Override
	public void timer(int event) {
		switch (event) {
		case EVENT_CODE_TIMER_DELAY:
			synchronized (LOCK) {
                delayPassed = true;
                LOCK.notifyAll();
            }
			break;
		
	}}
	
	@Override
	public void dispose() {
		synchronized(this) {
			if (timer!=null) {
			timer.removeListener(this, EVENT_CODE_TIMER_DELAY);
			logger.debug(module.getId()+" : the timer remove the listener "+EVENT_CODE_TIMER_DELAY+".");
			}
	    // Setting the flag releases any thread still blocked in execute, so disposal doesn't leave
	    // it waiting.
	    if (!delayPassed) {
            synchronized (LOCK) {
                delayPassed = true;
                LOCK.notifyAll();
            }
	    }
		super.dispose();
		logger.debug(module.getId()+" disposed");
		}
	}
}
