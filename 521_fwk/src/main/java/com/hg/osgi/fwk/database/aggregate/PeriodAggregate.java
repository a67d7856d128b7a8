package com.hg.osgi.fwk.database.aggregate;

import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.List;
import java.util.Map;

/**
 * The aggregated items of a measure over one kind of period (HOUR, DAY...), kept in a storage set.
 */
public interface PeriodAggregate {

	/**
	 * @return the period, by name
	 */
	String getKind();

	/**
	 * @return the id of the storage set of the aggregated items
	 */
	int getStorageId();

	/**
	 * Aggregates the given new measure items into the current period (starting a new period when
	 * an item is past it).
	 */
	void refresh(List<MeasureItem> measureItems);

	/**
	 * @return the aggregated items that match the filters (see OperationFilterConstants)
	 */
	List<MeasureItem> getMeasureItems(Map<String, Object> filters) throws AggregateException;

	/**
	 * Removes the stored items that match the filters, which take the same keys as
	 * getMeasureItems.
	 */
	void removeMeasureItem(Map<String, Object> filters) throws AggregateException;

	/**
	 * Empties this period's storage set of aggregated items.
	 */
	void clearMeasureItems() throws AggregateException;

	/**
	 * Writes the aggregated items still pending to the storage set.
	 */
	void flush() throws AggregateException;
}
