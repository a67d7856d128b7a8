/*
 * Builds the period aggregate that matches a configured period name. create first rejects missing
 * inputs through checkParameters, then turns the period string into a Period constant. It then
 * builds the day, hour, month, week or year subclass, passing the target and the event-sending
 * flag read from the aggregator configuration. eventAdmin and measureType are passed through
 * without being checked.
 */
package com.hg.osgi.fwk.database.aggregate.impl;

import com.hg.osgi.fwk.database.aggregate.AggregatorConfiguration;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.PeriodConfiguration;
import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.StorageSet;

import java.security.InvalidParameterException;

import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for the period aggregate.
 *
 */
public class PeriodAggregateFactory {

	/** The logger. */
	static Logger LOGGER = LoggerFactory
			.getLogger(PeriodAggregateFactory.class);

	/**
	 * Instantiates a new period aggregate factory.
	 */
	private PeriodAggregateFactory() {
	}

	/**
	 * Creates a new period aggregate.
	 *
	 * @param eventAdmin
	 *            The event admin
	 * @param periodConfiguration
	 *            The period configuration
	 * @param storageSet
	 *            the storage set
	 * @param aggregationStrategy
	 *            The aggregation strategy
	 * @param measureType
	 *            The measure type
	 * @param aggregatorConfiguration
	 *            The aggregator configuration
	 * @return The period aggregate
	 */
	public static PeriodAggregate create(final EventAdmin eventAdmin,
			final PeriodConfiguration periodConfiguration,
			final StorageSet storageSet,
			final AggregationStrategy aggregationStrategy,
			final MeasureType measureType,
			final AggregatorConfiguration aggregatorConfiguration) {
		// Runs before any configuration getter is called, so a null argument fails fast with
		// InvalidParameterException rather than a NullPointerException further down.
		checkParameters(periodConfiguration, storageSet, aggregationStrategy,
				aggregatorConfiguration);
		// Stays null unless one of the cases below assigns it.
		PeriodAggregate periodAggregate = null;
		// Enum valueOf matches names exactly and case-sensitively. For example, "DAY" gives DAY,
		// but "day" throws IllegalArgumentException here. A null period name throws
		// NullPointerException, so neither string reaches the default branch.
		final Period period = Period.valueOf(periodConfiguration.getPeriod());
		LOGGER.debug("Create a periode aggregate for the period:{0}.", period);
		// Each case passes the same arguments, and only the concrete class differs.
		switch (period) {
		case DAY:
			periodAggregate = new DayPeriodAggregate(eventAdmin, storageSet,
					aggregationStrategy, measureType,
					aggregatorConfiguration.getTarget(),
					aggregatorConfiguration.isSendingEvents());
			break;
		case HOUR:
			periodAggregate = new HourPeriodAggregate(eventAdmin, storageSet,
					aggregationStrategy, measureType,
					aggregatorConfiguration.getTarget(),
					aggregatorConfiguration.isSendingEvents());
			break;
		case MONTH:
			periodAggregate = new MonthPeriodAggregate(eventAdmin, storageSet,
					aggregationStrategy, measureType,
					aggregatorConfiguration.getTarget(),
					aggregatorConfiguration.isSendingEvents());
			break;
		case WEEK:
			periodAggregate = new WeekPeriodAggregate(eventAdmin, storageSet,
					aggregationStrategy, measureType,
					aggregatorConfiguration.getTarget(),
					aggregatorConfiguration.isSendingEvents());
			break;
		case YEAR:
			periodAggregate = new YearPeriodAggregate(eventAdmin, storageSet,
					aggregationStrategy, measureType,
					aggregatorConfiguration.getTarget(),
					aggregatorConfiguration.isSendingEvents());
			break;
		// Reached only by a Period constant with no case above. The method then logs the raw
		// period string and returns null.
		default:
			LOGGER.error(
					"Impossible to create a period aggregator as the period is unknown: {0}.",
					periodConfiguration.getPeriod());
			break;
		}
		// Callers must handle a null result when the default branch ran.
		return periodAggregate;
	}

	private static void checkParameters(
			final PeriodConfiguration periodConfiguration,
			final StorageSet storageSet,
			final AggregationStrategy aggregationStrategy,
			final AggregatorConfiguration aggregatorConfiguration) {
		// Checks only the four configuration objects, so a null eventAdmin or measureType is not
		// rejected here.
		if (periodConfiguration == null || storageSet == null
				|| aggregationStrategy == null || aggregatorConfiguration == null) {
			LOGGER.error("Impossible to create a period aggregate as one of the parameter is null.");
			throw new InvalidParameterException(
					"Impossible to create a period aggregate as one of the parameter is null.");
		}

	}

}
