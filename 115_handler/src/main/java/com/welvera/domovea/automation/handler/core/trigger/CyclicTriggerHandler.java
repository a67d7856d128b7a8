/*
 * Fires its trigger on a repeating timer whose period comes from the "interval" configuration,
 * read as a time of day and turned into milliseconds since midnight. The constructor parses the
 * interval and registers this handler with the given Timer straight away, so ticks can arrive
 * before a rule engine callback is set; timer() drops them until then. dispose() removes the
 * listener and clears the timer and callback under the same lock that timer() uses.
 */
package com.welvera.domovea.automation.handler.core.trigger;

import com.welvera.domovea.automation.handler.type.trigger.CyclicTriggerConstants;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.LocalTime;

/**
 * Fires the trigger periodically with the configured interval.
 * 
 */
public class CyclicTriggerHandler extends AbstractTriggerHandler implements CyclicTriggerConstants, TimerListener {

	private Timer timer;

	/**
	 * The event type of the timer
	 */
	static final int EVENT_CODE_TIMER_INTERVAL = 0;

	/**
	 * 
	 * @param module
	 * @param timer
	 *            which fires the event
	 */
	public CyclicTriggerHandler(Trigger module, Timer timer) {
		super(module);

		if (timer == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("timer"));
		}
		this.timer = timer;
		verifyConfigurationModule(module.getConfiguration());
	}
	
	private final void verifyConfigurationModule(Configuration configuration) {
		String value = (String) configuration.get("interval");
		if (value == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("interval"));
		}

		try {
			LocalTime intervalTime = DateTimeUtil.getIsoLocalTime(value);
			// Example: an interval of 00:05:00 gives 300000 milliseconds between firings.
			int triggerInterval = intervalTime.getMillisOfDay();
			this.timer.addNotifyListener(this, 5, 1, triggerInterval, EVENT_CODE_TIMER_INTERVAL);
		} catch (IllegalArgumentException| UnsupportedOperationException ex) {
			throw new IllegalArgumentException(getMessageForParameterValueNotCorrect("interval"),ex);
		}
	}
	
	@Override
	public void timer(int event) {
		if (event == EVENT_CODE_TIMER_INTERVAL) {
			synchronized (this) {
				// Ticks before setRuleEngineCallback or after dispose find a null callback and are
				// ignored.
				if (this.ruleEngineCallback != null) {
					Map<String, Object> context = new HashMap<String, Object>();
					this.ruleEngineCallback.triggered(this.module, context);
				}
			}
		}
	}

	/**
	 * Removes this handler from the timer and releases the rule engine
	 * callback.
	 */
	@Override
	public void dispose() {
		synchronized (this) {
			// The null check makes a second dispose leave the timer alone.
			if (timer != null) {
				this.timer.removeListener(this, EVENT_CODE_TIMER_INTERVAL);
				this.timer = null;
			}
			super.dispose();
		}
	}
}
