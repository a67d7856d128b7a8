package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.StorageSet;

import org.joda.time.DateTime;
import org.osgi.service.event.EventAdmin;

/**
 * Implementation of the hour period aggregate wich define which aggregation
 * period to calculate.
 * 
 * 
 */
public class HourPeriodAggregate extends AbstractPeriodAggregate {

	/**
	 * Constructor to initialize the abstractPeriodAggregate.
	 * 
	 * @param eventAdmin
	 *            The event admin used to send events.
	 * @param storageSet
	 *            The storageset containing the current period aggregation
	 *            items.
	 * @param aggregationStrategy
	 *            The aggregation strategy used to calculate the aggregation
	 *            over the measure items.
	 * @param measureType
	 *            The measureType used for the measure items.
	 * @param target
	 *            The target of the aggregatorconfiguration containing this
	 *            aggregator.
	 * @param sendEvents
	 *            Boolean indicating if events shall be send for modification
	 *            made to this aggregator.
	 */
	public HourPeriodAggregate(EventAdmin eventAdmin, StorageSet storageSet, AggregationStrategy aggregationStrategy, MeasureType measureType, String target, boolean sendEvents) {
		super(eventAdmin, storageSet, aggregationStrategy, measureType, target, sendEvents);
	}

	@Override
	public void refreshPeriod() {
		DateTime now = DateTime.now();
		// For example, 14:37 gives a begin of 14:00:00.000 on the same local day.
		beginDate = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), 0);
		// End is 14:59:59.999, and because the check excludes endDate, that last millisecond is
		// outside the period.
		endDate = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), 59, 59, 999);
		super.refreshPeriod();
	}

	@Override
	public String getKind() {
		// The kind string is the enum name, which is used to look up aggregates by kind and is
		// sent in events.
		return Period.HOUR.name();
	}

}
