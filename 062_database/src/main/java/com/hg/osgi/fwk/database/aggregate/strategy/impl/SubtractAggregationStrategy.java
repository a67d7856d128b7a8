/*
 * Computes, for one period, the difference between the latest and earliest sample values seen,
 * either as one scalar or per index of indexed items. Each update sorts its batch by begin date,
 * keeps the earliest value from the first batch and overwrites the latest value, so batches must
 * arrive in time order. getAggregation then subtracts the two. reset clears both maps for a new
 * period, and saveState/loadState carry them through a SubtractState as Double maps.
 */
package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.google.common.collect.Iterables;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IndexMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubtractAggregationStrategy extends AbstractAggregationStrategy {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Keyed by index for indexed items, while scalar items use key 0 only; firstValues holds the
	 * earliest value per key, lastValues the latest.
	 */
	private Map<Integer, Number> firstValues = new HashMap<Integer, Number>();
	private Map<Integer, Number> lastValues = new HashMap<Integer, Number>();

	@Override
	public void update(List<MeasureItem> measureItems) throws AggregateException {
		super.update(measureItems);

		// Sorts the caller's list in place, so element 0 is the earliest sample and the last
		// element the latest.
		Collections.sort(measureItems, new Comparator<MeasureItem>() {
			@Override
			public int compare(MeasureItem o1, MeasureItem o2) {
				return o1.getBeginDate().compareTo(o2.getBeginDate());
			}
		});
		
		if(this.itemType == DoubleMeasureItem.class || this.itemType == IntegerMeasureItem.class) {
			// Only the first update after a reset fills key 0, so later batches move the end value
			// but never the start value; the list must not be empty here.
			if(this.firstValues.isEmpty()) this.firstValues.put(0, (Number)measureItems.get(0).getValue());
			this.lastValues.put(0, (Number)Iterables.getLast(measureItems).getValue());
		}
		else if(this.itemType == IndexMeasureItem.class) {
			// Indices present in the earliest item keep their first-seen value, and indices
			// already stored are left alone.
			for(Map.Entry<Integer, Double> entry	: ((IndexMeasureItem<Double>)measureItems.get(0)).getValue().entrySet()) {
				if(!this.firstValues.containsKey(entry.getKey())) {
					this.firstValues.put(entry.getKey(), (Number)entry.getValue());
				}
			}
			// Indices that appear only in the latest item are also seeded into firstValues, so
			// every key of lastValues has a start value and a single appearance yields zero.
			for(Map.Entry<Integer, Double> entry	: ((IndexMeasureItem<Double>)Iterables.getLast(measureItems)).getValue().entrySet()) {
				if(!this.firstValues.containsKey(entry.getKey())) {
					this.firstValues.put(entry.getKey(), (Number)entry.getValue());
				}
				this.lastValues.put(entry.getKey(), (Number)entry.getValue());
			}
		}
		else {
			logger.error("Impossible to update the aggregation as the item type is not supported: {0}.", this.itemType.getName());
		}
	}

	@Override
	public List<MeasureItem> getAggregation() throws AggregateException {
		List<MeasureItem> res = new ArrayList<MeasureItem>();

		if(this.itemType != null) {
			if(this.itemType == DoubleMeasureItem.class || this.itemType == IntegerMeasureItem.class) {
				// Example: a stored first value of 120.0 and last value of 150.5 give one item of
				// 30.5 spanning beginDate to endDate, computed in doubles even for integer items.
				res.add(this.newMeasureItem(this.beginDate, this.endDate, this.lastValues.get(0).doubleValue() - this.firstValues.get(0).doubleValue()));
			}
			else if(this.itemType == IndexMeasureItem.class) {
				Map<Integer, Double> subtractValues = new HashMap<Integer, Double>();
				// Iterates lastValues because update puts each of its keys into firstValues too;
				// e.g. first {1:10, 2:5} and last {1:14, 2:9} give {1:4.0, 2:4.0}.
				for (Map.Entry<Integer, Number> indexEntry : this.lastValues.entrySet()) {
					Double firstValue = this.firstValues.get(indexEntry.getKey()).doubleValue();
					Double lastValue = indexEntry.getValue().doubleValue();
					subtractValues.put(indexEntry.getKey(), lastValue - firstValue);
				}
				res.add(this.newMeasureItem(this.beginDate, this.endDate, subtractValues));
			}
			else {
				logger.error("Impossible to the get the aggregation as the item type is not supported: {0}.", this.itemType.getName());
			}
		}

		return res;
	}

	@Override
	public void reset(DateTime beginDate, DateTime endDate) {
		super.reset(beginDate, endDate);

		// Fresh maps make the next update record its earliest item as the new start.
		this.firstValues = new HashMap<Integer, Number>();
		this.lastValues = new HashMap<Integer, Number>();
	}

	/**
	 * Returns null when the index has no start value yet.
	 */
	public Number getFirstValueByIndex(Integer index) {
		Number res = null;

		if(this.firstValues != null) {
			res = this.firstValues.containsKey(index) ? this.firstValues.get(index) : null;
		}

		return res;
	}

	public Number getLastValueByIndex(Integer index) {
		Number res = null;

		if(this.lastValues != null) {
			res = this.lastValues.containsKey(index) ? this.lastValues.get(index) : null;
		}

		return res;
	}

	/**
	 * For scalar types wraps the value at key 0; otherwise passes the whole map to newMeasureItem.
	 * A creation failure is logged as a warning and null is returned.
	 */
	public MeasureItem getFirstMeasureItem() {
		MeasureItem  res = null;

		if(this.firstValues != null && !this.firstValues.isEmpty()) {
			try {
				if(this.itemType == DoubleMeasureItem.class || this.itemType == IntegerMeasureItem.class) {
					res = this.newMeasureItem(this.beginDate, this.endDate, this.firstValues.get(0));
				}
				else {
					res = this.newMeasureItem(this.beginDate, this.endDate, this.firstValues);
				}
			} catch (AggregateException e) {
				logger.warn(e.getMessage(), e);
			}
		}

		return res;
	}

	public MeasureItem getLastMeasureItem() {
		MeasureItem  res = null;

		if(this.lastValues != null && !this.lastValues.isEmpty()) {
			try {
				if(this.itemType == DoubleMeasureItem.class || this.itemType == IntegerMeasureItem.class) {
					res = this.newMeasureItem(this.beginDate, this.endDate, this.lastValues.get(0));
				}
				else {
					res = this.newMeasureItem(this.beginDate, this.endDate, this.lastValues);
				}
			} catch (AggregateException e) {
				logger.warn(e.getMessage(), e);
			}
		}

		return res;
	}

	@Override
	public String saveState() {
		String state = null;

		if(this.canSaveState()) {
			// Maps are converted so the state holds only Double values; returns null when
			// canSaveState refuses.
			SubtractState subtractState = new SubtractState(this.itemType, this.beginDate, this.endDate, this.convertMappingNumberToDouble(this.firstValues), this.convertMappingNumberToDouble(this.lastValues));
			state = subtractState.serialize();
		}

		return state;
	}

	@Override
	public void loadState(String state) {
		super.loadState(state);
		// The superclass restores its own fields first; the item type and sample maps are replaced
		// only when isStateOk accepts the parsed state, otherwise the current ones stay.
		SubtractState sState = SubtractState.deserialize(state);
		if(this.isStateOk(sState)) {
			this.itemType = sState.getItemType();
			this.firstValues = this.convertMappingDoubleToNumber(sState.getFirstSamples());
			this.lastValues = this.convertMappingDoubleToNumber(sState.getLastSamples());
		}
	}
	
	/**
	 * Copies into a new map, turning every Number into its double value.
	 */
	private Map<Integer, Double> convertMappingNumberToDouble(Map<Integer, Number> mapToConvert) {
		Map<Integer, Double> newMap = new HashMap<Integer, Double>();
		for (Map.Entry<Integer, Number> entry : mapToConvert.entrySet()) {
			newMap.put(entry.getKey(), entry.getValue().doubleValue());
		}
		return newMap;
	}
	
	private Map<Integer, Number> convertMappingDoubleToNumber(Map<Integer, Double> mapToConvert) {
		Map<Integer, Number> newMap = new HashMap<Integer, Number>();
		for (Map.Entry<Integer, Double> entry : mapToConvert.entrySet()) {
			newMap.put(entry.getKey(), (Number)entry.getValue());
		}
		return newMap;
	}
}
