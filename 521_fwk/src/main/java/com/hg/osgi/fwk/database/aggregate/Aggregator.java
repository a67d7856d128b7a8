package com.hg.osgi.fwk.database.aggregate;

import java.util.List;

/**
 * Aggregates the items of one measure over several periods, one {@link PeriodAggregate} each;
 * registered as a service with its "target" and "kind".
 */
public interface Aggregator {

	/**
	 * The id the configuration is given when the aggregator is created.
	 */
	Long getId();

	String getTarget();

	/**
	 * @return the aggregation strategy kind
	 */
	String getKind();

	/**
	 * @return the storage set id of the aggregated measure
	 */
	Integer getMeasureStorageSetId();

	/**
	 * @return the status of the aggregated measure, as last reported to this aggregator
	 */
	com.hg.osgi.fwk.database.measure.Status getStatus();

	AggregatorConfiguration getConfiguration();

	List<PeriodAggregate> getPeriodAggregates();

	/**
	 * @return the period aggregate of the given period, or null
	 */
	PeriodAggregate getPeriodAggregateByKind(String kind);

	/**
	 * The added aggregate is found again by its kind through getPeriodAggregateByKind.
	 */
	void addPeriodAggregate(PeriodAggregate periodAggregate);

	void removePeriodAggregate(PeriodAggregate periodAggregate);
}
