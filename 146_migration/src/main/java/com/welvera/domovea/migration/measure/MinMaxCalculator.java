/*
 * Tracks the smallest and largest values seen, seeded by the first one; comparisons use
 * doubleValue and ties keep the value already held.
 */
package com.welvera.domovea.migration.measure;

public class MinMaxCalculator implements Calculator {
	private Number min;
	private Number max;

	public MinMaxCalculator(Number firstValue) {
		this.min = firstValue;
		this.max = firstValue;
	}

	public Number getMin() {
		return min;
	}

	public Number getMax() {
		return max;
	}

	public void putValue(Number value) {
		if (value.doubleValue() < min.doubleValue()) {
			min = value;
		}
		if (value.doubleValue() > max.doubleValue()) {
			max = value;
		}
	}
}
