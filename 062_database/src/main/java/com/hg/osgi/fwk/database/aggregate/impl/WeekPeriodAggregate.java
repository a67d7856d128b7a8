package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.StorageSet;

import org.joda.time.DateTime;
import org.osgi.service.event.EventAdmin;

/**
 * The period aggregator with a week period.
 *
 * It manages a database saved measure throw the aggregation strategy.
 *
 */
public class WeekPeriodAggregate extends AbstractPeriodAggregate {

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
	public WeekPeriodAggregate(final EventAdmin eventAdmin,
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
		// Joda numbers days of week 1 (Monday) to 7 (Sunday). Subtracting dayOfWeek-1 gives this
		// week's Monday: on a Thursday (4) it goes back 3 days.
		final DateTime monday = now.minusDays(now.getDayOfWeek() - 1); // HACK:
		// in
		// joda-time,
		// DateTime
		// day
		// of
		// week
		// is
		// 1
		// to
		// 7.
		beginDate = new DateTime(monday.getYear(), monday.getMonthOfYear(),
				monday.getDayOfMonth(), 0, 0);
		// The maximum day-of-week value is 7, so this moves forward to Sunday: on a Thursday it
		// adds 3 days.
		final DateTime sunday = now.plusDays(now.dayOfWeek().getMaximumValue()
				- now.getDayOfWeek()); // HACK DateTime#dayOfWeek().getMaximumValue()
										// is 7
		endDate = new DateTime(sunday.getYear(), sunday.getMonthOfYear(),
				sunday.getDayOfMonth(), 23, 59, 59, 999);
		// The subclass dates must be set first, because the parent refresh reads beginDate and
		// endDate.
		super.refreshPeriod();
	}

	@Override
	public String getKind() {
		return Period.WEEK.name();
	}

}
