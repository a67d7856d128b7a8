/*
 * Routes incoming OSGi events that carry a measured value to every Measure registered for the
 * event's target. Measures are grouped per target in a map, guarded by synchronizing on the map
 * itself. addMeasure and removeMeasure maintain that map. handleEvent checks the event properties,
 * then addMeasureFromEvent builds and stores one item for each measure registered under that
 * target.
 */
package com.hg.osgi.fwk.database.measure.impl;

import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.Measure;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasureEventRouter implements EventHandler {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Each key maps to a non-empty list, because removeMeasure drops a key once its list empties;
	 * the same measure can be listed twice since the list is an ArrayList.
	 */
	Map<String, List<Measure>> measuresByTarget = new HashMap<String, List<Measure>>();

	public void addMeasure(Measure measure) {
		String target = measure.getTarget();
		logger.debug("Add new measure to MeasureEventRouter, measureid:{0}, target:{1}.", measure.getId(), target);
		synchronized (measuresByTarget) {
			if (!measuresByTarget.containsKey(target)) {
				measuresByTarget.put(target, new ArrayList<Measure>());
			}

			measuresByTarget.get(target).add(measure);
		}
	}

	public void removeMeasure(Measure measure) {
		String target = measure.getTarget();
		logger.debug("Remove a measure from MeasureEventRouter, measureid:{0}, target:{1}.", measure.getId(), target);
		synchronized (measuresByTarget) {
			if (this.measuresByTarget.containsKey(target)) {
				// List.remove deletes only the first occurrence, so a measure added twice stays
				// registered once after one removal.
				measuresByTarget.get(target).remove(measure);
				if (measuresByTarget.get(target).isEmpty()) {
					measuresByTarget.remove(target);
				}
			}
		}
	}

	public void clear() {
		synchronized (measuresByTarget) {
			measuresByTarget.clear();
		}
	}

	public String getTopic() {
		return "com/welvera/services/datahistory/MeasureEvent/ADD_MEASURE/*";
	}

	@Override
	public void handleEvent(Event event) {

		Object target = event.getProperty("target");
		Object value = event.getProperty("value");
		Object timeStamp = event.getProperty("valueTimestamp");

		logger.debug("New measure event received. Topic:{0}, target:{1}, value:{2}.", event.getTopic(), target, value);
		// Events without a non-empty String target, or without a value, are dropped silently.
		if (target == null || value == null || !(target instanceof String) || ((String) target).isEmpty()) {
			return;
		}

		// A valueTimestamp of any type other than Long is ignored, and the item keeps whatever
		// begin date createMeasureItem gave it.
		if (timeStamp instanceof Long) {
			addMeasureFromEvent((String) target, value, (Long) timeStamp);
		} else {
			addMeasureFromEvent((String) target, value, null);
		}
	}

	private void addMeasureFromEvent(String target, Object value, Long timestamp) {
		synchronized (measuresByTarget) {
			if (measuresByTarget.containsKey(target)) {
				for (Measure measure : measuresByTarget.get(target)) {
					logger.debug("Add measure item on measure with id:{0}.", measure.getId());
					try {
						MeasureItem measureItem = measure.createMeasureItem(value);
						if (timestamp != null) {
							measureItem.setBeginDate(new DateTime(timestamp));
						}
						measure.addMeasureItem(measureItem);
					} catch (MeasureException e) {
						logger.error("Failed to add the measure item on event reception.", e);		
					}
				}
			} else {
				logger.debug("No measure for the specified target.");
			}
		}
	}
}
