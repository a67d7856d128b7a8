/*
 * Holds a subtraction strategy's period and its first and last sample values per index, as
 * Doubles, so they can be stored as a string and parsed back with Gson.
 */
package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.google.gson.Gson;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.Map;

import org.joda.time.DateTime;

public class SubtractState extends AbstractStrategyState {
	
	/**
	 * Gson maps fields by name, so renaming these changes the JSON keys, and previously saved
	 * states would no longer fill them.
	 */
	private Map<Integer, Double> firstSamples;
	private Map<Integer, Double> lastSamples;

	public SubtractState(Class<? extends MeasureItem> itemType, DateTime beginDate, DateTime endDate,
			Map<Integer, Double> firstSamples, Map<Integer, Double> lastSamples) {
		super(itemType, beginDate, endDate);
		this.firstSamples = firstSamples;
		this.lastSamples = lastSamples;
	}

	/**
	 * @return the firstSamples
	 */
	public Map<Integer, Double> getFirstSamples() {
		return firstSamples;
	}

	/**
	 * @param firstSamples the firstSamples to set
	 */
	public void setFirstSamples(Map<Integer, Double> firstSamples) {
		this.firstSamples = firstSamples;
	}

	/**
	 * @return the lastSamples
	 */
	public Map<Integer, Double> getLastSamples() {
		return lastSamples;
	}

	/**
	 * @param lastSamples the lastSamples to set
	 */
	public void setLastSamples(Map<Integer, Double> lastSamples) {
		this.lastSamples = lastSamples;
	}

	/**
	 * Builds an instance from JSON with a new Gson on each call; fields absent from the JSON stay
	 * null.
	 */
	public static SubtractState deserialize(String json) {
		return new Gson().fromJson(json, SubtractState.class);
	}
}
