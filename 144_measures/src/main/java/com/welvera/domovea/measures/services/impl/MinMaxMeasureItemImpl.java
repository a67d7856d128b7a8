/*
 * Min/max measure item for one device property. Each hourly or daily aggregate event widens the
 * matching min/max map. A date change for that period replaces the map with fresh null entries, so
 * the maps hold the extremes of the current hour and day. Every change is published through
 * propertyChanged, and getMinMaxData reads history from the statistics service.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.enums.Period;
import com.welvera.domovea.measures.services.MinMaxMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.MinMaxDataResult;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;

/**
 * Implementation of the {@link MinMaxMeasureItem} interface
 * which compute the min and max values of the target over a period (hour or day).
 */

public class MinMaxMeasureItemImpl extends AbstractDeviceMeasureItem implements MinMaxMeasureItem {

	/**
	 * Maps keyed min and max; null until the first aggregate or reset, and both values are null
	 * right after a reset.
	 */
	private Map<String, Double> hourValues;
	private Map<String, Double> dayValues;

	public MinMaxMeasureItemImpl(final String uid, final Map<String, ?> properties, final MeasuresAdminImpl factory) {
		super(uid, "MINMAX", properties, factory, true, true);
	}

	@Override
	public String getEventFilter() {
		return String.format("(&(%1$s=%2$s)(%3$s=%4$s))",
				"uid",
				this.getDeviceUid(),
				"property.name",
				this.getDevicePropertyName());
	}

	public Map<String, Double> getHourValues() {
		return hourValues;
	}

	public Map<String, Double> getDayValues() {
		return dayValues;
	}

	@Override
	public void handleAggregatorEvent(final Event event) {
		if ("com/welvera/services/datahistory/AggregatorEvent/ITEM_ADDED".equals(event.getTopic()))	{

			// The kind property selects which map to update, and other kinds are ignored.
			final String periodEvent = (String) event.getProperty("kind");
			final Double value = (Double) event.getProperty("value");
			logDebug("handleAggregatorEvent aggregate : {} value {}.", new Object[] {periodEvent, value});

			if (Period.HOUR.equalsPeriod(periodEvent)) {
				hourValues = updateMinMaxValues(hourValues, value);
				// The map was changed in place and no separate old map exists, so null is passed
				// as the old value.
				this.propertyChanged("hourValues", hourValues, null, false);
			} else if (Period.DAY.equalsPeriod(periodEvent)) {
				dayValues = updateMinMaxValues(dayValues, value);
				this.propertyChanged("dayValues", dayValues, null, false);
			}
		}
	}

    @Override
    protected void handleDatetimeChangeEvent(String period) {
        logDebug("handleDatetimeChangeEvent : {}", new Object[] {period});
        // Only the lower-case strings day and hour are handled; any other period leaves both maps
        // unchanged.
        if ("day".equals(period)) {
            final Map<String, Double> oldValues = dayValues;
            dayValues = initMinMaxValues();
            this.propertyChanged("dayValues", dayValues, oldValues, false);
        } else if ("hour".equals(period)) {
            final Map<String, Double> oldValues = hourValues;
            hourValues = initMinMaxValues();
            this.propertyChanged("hourValues", hourValues, oldValues, false);
        }
    }

	public MinMaxDataResult getMinMaxData(final PeriodAggregateType period, final String beginPeriodDate, final String endPeriodDate) {
		this.checkFIPermission("ADMIN_MEASURES", "EXEC");

		this.checkStatisticsService();

		// Unlike the binary item, the caller chooses the period, which is passed to both the date
		// conversion and the query.
		final DateTime[] dates = myFactory.convertAndOrderDateToStatisticsRequest(period, beginPeriodDate, endPeriodDate);

		return myFactory.getStatisticsService().getMinMaxData(period, dates[0], dates[1], this.getTargetId(), true);
	}

	@Override
	public void resetData() {
		// The parent reset runs first; then both maps are replaced with empty min/max maps, and
		// each change is published together with its old map.
		super.resetData();

		Map<String, Double> oldValues = dayValues;
		dayValues = initMinMaxValues();
		this.propertyChanged("dayValues", dayValues, oldValues, false);

		oldValues = hourValues;
		hourValues = initMinMaxValues();
		this.propertyChanged("hourValues", hourValues, oldValues, false);
	}

	private Map<String, Double> updateMinMaxValues(Map<String, Double> values, Double newValue) {
		if (values == null)	{
			values = initMinMaxValues();
		}

		Double min = values.get("min");
		// A null min starts at Double.MAX_VALUE and a null max at -Double.MAX_VALUE, so the first
		// value becomes both. For example, a fresh map given 21.5 holds min 21.5 and max 21.5,
		// then 19.0 gives min 19.0 and max 21.5.
		min = min != null ? min : Double.MAX_VALUE;

		Double max = values.get("max");
		max = max != null ? max : -Double.MAX_VALUE;

		if (newValue > max) {
			max = newValue;
		}

		if (newValue < min) {
			min = newValue;
		}

		values.put("min", min);
		values.put("max", max);

		return values;
	}

	private Map<String, Double> initMinMaxValues()	{
		Map<String, Double> values = new HashMap<String, Double>();
		values.put("min", null);
		values.put("max", null);
		return values;
	}
}
