/*
 * Requests fresh values on a schedule. Each periodic measure gets its own timer id, and when that
 * timer fires, a REQUEST_MEASURE event carrying the measure's target is posted through EventAdmin.
 * Registration, removal and timer callbacks all synchronize on the map from timer id to measure,
 * so each firing id is looked up against the current registrations. A new timer id is one more
 * than the largest id in use.
 */
package com.hg.osgi.fwk.database.measure.impl;

import com.hg.osgi.fwk.database.measure.Measure;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicMeasureRequester implements TimerListener {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Keys are the ids handed to the Timer; a measure appears under at most one key because
	 * addMeasure removes it first.
	 */
	Map<Integer, Measure> registeredMeasures = new HashMap<Integer, Measure>();

	private EventAdmin eventAdmin;
	private Timer timer;

	public PeriodicMeasureRequester(EventAdmin eventAdmin, Timer timer) {
		this.eventAdmin = eventAdmin;
		this.timer = timer;
	}

	public void addMeasure(Measure measure) {
		if (!measure.getConfiguration().isPeriodic() || measure.getConfiguration().getSamplingPeriod() == null) {
			return;
		}

		synchronized (registeredMeasures) {
			// Re-adding a measure cancels its old timer and registers it under a new id, which
			// picks up a changed sampling period.
			removeMeasure(measure);
			int timerId = getNewTimerId();
			registerMeasure(measure, timerId);
			logger.debug("A new periodic measure has been registered, measure id:{0}, timerId:{1}.", measure.getId(), timerId);
		}
	}

	public void removeMeasure(Measure measure) {
		synchronized (registeredMeasures) {
			for (Map.Entry<Integer, Measure> entry : registeredMeasures.entrySet()) {
				// Identity comparison: an equal but distinct Measure object is not matched.
				if (entry.getValue() == measure) {
					logger.debug("Remove periodic measure, measure id:{0}, timerId:{1}", measure.getId(), entry.getKey());
					unregisterMeasure(entry.getKey());
					registeredMeasures.remove(entry.getKey());
					// Leaving the loop right after the removal means the map is not iterated again
					// after being modified.
					break;
				}
			}
		}
	}

	public void clear() {
		logger.debug("Clear the PeriodicMeasureRequester.");
		synchronized (registeredMeasures) {
			for (Integer timerId : registeredMeasures.keySet()) {
				unregisterMeasure(timerId);
			}
		}
	}


	@Override
	public void timer(int timerId) {
		logger.debug("A periodic timer has reached it is period. The id of the timer is :{0}.", timerId);
		synchronized (registeredMeasures) {
			Measure measure = null;
			if ((measure = registeredMeasures.get(timerId)) != null) {
				logger.debug("A measure has been found corresponding to this timer id, send a request message on the EventAdmin.");
				sendEvent(measure.getTarget());
			} else {
				logger.debug("No measure has been found corresponding to this timer id, unregister it.");
				// A firing id with no registered measure is cancelled, so stray timers stop
				// calling back.
				unregisterMeasure(timerId);
			}
		}
	}

	private int getNewTimerId() {
		int newId;
		synchronized (registeredMeasures) {
			if (!registeredMeasures.isEmpty()) {
				// For example, with ids 1 and 3 registered the next id is 4; gaps left by removals
				// are not reused, and an empty map starts again at 1.
				Integer max = Collections.max(registeredMeasures.keySet());
				newId = max.intValue() + 1;
			} else {
				newId = 1;
			}
		}
		return newId;
	}

	private void registerMeasure(Measure measure, int timerId) {
		// Passes the sampling period as a long and this object as the listener; the timer is added
		// before the map entry, both under the caller's lock.
		timer.addNotifyListener(this, 5, 1, measure.getConfiguration().getSamplingPeriod().longValue(), timerId);
		registeredMeasures.put(timerId, measure);
	}

	private void unregisterMeasure(Integer timerId) {
		timer.removeListener(this, timerId);
	}

	private void sendEvent(String target) {
		logger.debug("Send a measure request on target:{0}", target);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("target", target);

		Event event = new Event("com/welvera/services/datahistory/MeasureEvent/REQUEST_MEASURE", properties);
		eventAdmin.postEvent(event);
	}
}
