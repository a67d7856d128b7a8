/*
 * Keeps, per tariff number, a start index and a running sum of added values; getEndIndexes
 * combines them.
 */
package com.welvera.domovea.migration.measure;

import java.util.HashMap;
import java.util.Map;

public class IndexCalculator implements Calculator {

	private Map<Integer, Double> startIndexByTariff;
	private Map<Integer, Double> sumByTariff;

	/**
	 * Copies startIndexes into a new HashMap so later edits to the caller's map do not reach this
	 * object; null gives an empty map.
	 */
	public IndexCalculator(Map<Integer, Double> startIndexes) {
		if (startIndexes != null) {
			startIndexByTariff = new HashMap<>(startIndexes);
		} else {
			startIndexByTariff = new HashMap<>();
		}
		sumByTariff = new HashMap<>();
	}

	public IndexCalculator(Map<Integer, Double> startIndexes, Map<Integer, Double> firstValues) {
		this(startIndexes);

		if (firstValues != null) {
			sumByTariff = new HashMap<>(firstValues);
		} else {
			sumByTariff = new HashMap<>();
		}
	}

	public void putValues(Map<Integer, Double> values) {
		if (values != null) {
			for (Map.Entry<Integer, Double> e : values.entrySet()) {
				putValues(e.getKey(), e.getValue());
			}

		}
	}

	/**
	 * Null values are ignored; otherwise the value is added to the tariff's sum. For example, sum
	 * {1:2.5} with putValues(1, 1.0) becomes 3.5.
	 */
	public void putValues(int index, Number value) {
		if (value != null) {
			sumByTariff.compute(index,
					(k, v) -> (v == null) ? value.doubleValue() : v.doubleValue() + value.doubleValue());
		}
	}

	/**
	 * Returns the live map, so edits by callers change the sums.
	 */
	public Map<Integer, Double> getValues() {
		return sumByTariff;
	}

	public void setStartIndexes(Map<Integer, Double> values) {
		if (values != null) {
			startIndexByTariff.putAll(values);
		}
	}

	public Map<Integer, Double> getStartIndexes() {
		return startIndexByTariff;
	}

	/**
	 * Start plus sum for tariffs in both maps, otherwise whichever exists: start {1:100} with sums
	 * {1:5, 2:3} gives {1:105, 2:3}.
	 */
	public Map<Integer, Double> getEndIndexes() {
		Map<Integer, Double> result = new HashMap<>(startIndexByTariff);
		for (Map.Entry<Integer, Double> e : sumByTariff.entrySet()) {
			result.compute(e.getKey(),
					(k, v) -> (v == null) ? e.getValue() : Double.valueOf(v.doubleValue() + e.getValue().doubleValue()));
		}
		return result;
	}
}
