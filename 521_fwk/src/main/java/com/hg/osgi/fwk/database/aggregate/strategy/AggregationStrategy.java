package com.hg.osgi.fwk.database.aggregate.strategy;

import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Computes the aggregated items (average, min and max, difference...) of the measure items of
 * one period.
 */
public interface AggregationStrategy {

	/**
	 * Takes the given items of the current period into account.
	 */
	void update(List<MeasureItem> measureItems) throws AggregateException;

	/**
	 * @return the aggregated items of the items taken into account so far
	 */
	List<MeasureItem> getAggregation() throws AggregateException;

	/**
	 * Starts a new period, forgetting the items taken into account.
	 */
	void reset(DateTime beginDate, DateTime endDate);
}
