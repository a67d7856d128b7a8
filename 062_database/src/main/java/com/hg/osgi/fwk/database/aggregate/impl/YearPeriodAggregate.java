package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.StorageSet;

import org.joda.time.DateTime;
import org.osgi.service.event.EventAdmin;

/**
 * The period aggregator with a year period.
 *
 * It manages a database saved measure throw the aggregation strategy.
 *
 */
public class YearPeriodAggregate extends AbstractPeriodAggregate {

	/**
	 * Creates a new instance.
	 *
	 * @param eventAdmin
	 *            The event admin for the emission of events
	 * @param storageSet
	 *            the storage set
	 * @param aggregationStrategy
	 *            The strategy of aggregation
	 * @param measureType
	 *            The measure type that have to be aggregated
	 * @param target
	 *            The target where the data have to be written
	 * @param sendEvents
	 *            Indicates if the aggregator is sending events
	 */
	public YearPeriodAggregate(final EventAdmin eventAdmin,
			final StorageSet storageSet,
			final AggregationStrategy aggregationStrategy,
			final MeasureType measureType, final String target,
			final boolean sendEvents) {
		super(eventAdmin, storageSet, aggregationStrategy, measureType, target,
				sendEvents);

	}

	@Override
	public void refreshPeriod() {
		final DateTime now = DateTime.now();
		// The period covers 1 January 00:00 through 31 December 23:59:59.999 of the current year,
		// in the default time zone.
		beginDate = new DateTime(now.getYear(), 1, 1, 0, 0);
		endDate = new DateTime(now.getYear(), 12, 31, 23, 59, 59, 999);
		// Dates are assigned before the parent refresh, which uses them.
		super.refreshPeriod();
	}

	@Override
	public String getKind() {
		return Period.YEAR.name();
	}

}
