/*
 * Holds the running maximum and minimum of one item type's measures between a begin and an end
 * date, and can rebuild such a state from JSON.
 */
package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.google.gson.Gson;
import com.hg.osgi.fwk.database.data.MeasureItem;

import org.joda.time.DateTime;

/**
 * The state for {@link MinMaxAggregationStrategy}.
 */
public class MinMaxState extends AbstractStrategyState {

	/** The current maximum. */
	private double max;

	/** The current minimum. */
	private double min;

	public MinMaxState(final Class<? extends MeasureItem> itemType, final DateTime beginDate,
			final DateTime endDate, final double max, final double min) {
		super(itemType, beginDate, endDate);
		this.max = max;
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	/**
	 * Gson fills the fields by their names, so renaming max or min changes which JSON keys are
	 * read.
	 */
	public static MinMaxState deserialize(final String json) {
		return new Gson().fromJson(json, MinMaxState.class);
	}
}
