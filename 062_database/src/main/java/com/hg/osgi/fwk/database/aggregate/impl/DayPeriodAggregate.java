package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.StorageSet;

import org.joda.time.DateTime;
import org.osgi.service.event.EventAdmin;

/**
 * Implementation of the day period aggregate wich define which aggregation
 * period to calculate.
 * 
 * 
 */
public class DayPeriodAggregate extends AbstractPeriodAggregate {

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
	public DayPeriodAggregate(EventAdmin eventAdmin, StorageSet storageSet, AggregationStrategy aggregationStrategy, MeasureType measureType, String target, boolean sendEvents) {
		super(eventAdmin, storageSet, aggregationStrategy, measureType, target, sendEvents);
	}

	@Override
	public void refreshPeriod() {
		DateTime now = DateTime.now();
		// Begin is local midnight of the current day, for example 2:00 to 0:00 on the same date.
		beginDate = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0);
		// End is the last millisecond of the day. Because the period check excludes endDate, an
		// item at exactly 23:59:59.999 is left out.
		endDate = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 23, 59, 59, 999);
		super.refreshPeriod();
	}

	@Override
	public String getKind() {
		// The kind string is the enum name, which is used to look up aggregates by kind and is
		// sent in events.
		return Period.DAY.name();
	}

}
