/*
 * Tracks the smallest and largest numeric value seen for one date in a map holding the keys "min"
 * and "max". The public updateItemResult accepts Double, or Integer converted to double, and
 * delegates to the private overload that widens the range. getMinMax returns the live map, with
 * both keys set to null until the first value arrives.
 */
package com.welvera.domovea.statistics.result.item.impl;

import com.welvera.domovea.statistics.result.item.MinMaxItemDataResult;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class MinMaxItemDataResultImpl extends AbstractItemDataResult implements MinMaxItemDataResult {

	protected Map<String, Double> values;
	
	public MinMaxItemDataResultImpl(DateTime date) {
		super(date);
		initItemResult();
	}
	
	private void initItemResult() {
		this.values = new HashMap<String, Double>();
		// The null entries act as "nothing seen yet" markers, which the private updateItemResult
		// replaces with sentinels.
		this.values.put("min", null);
		this.values.put("max", null);
	}

	@Override
	public void updateItemResult(Object newValue) {
		if (newValue instanceof Double) {
			updateItemResult((Double)newValue);
		} else if (newValue instanceof Integer) {
			Double castValue = ((Integer)newValue).doubleValue();
			updateItemResult(castValue);
		} else {
			logger.warn(String.format("%s : unexpected type.", getClass().getName()));
		}
	}

	public Map<String, Double> getMinMax() {
		return values;
	}
	
	/**
	 * A null slot becomes Double.MAX_VALUE for min and -Double.MAX_VALUE for max, so the first
	 * value sets both. For example, 5.0 gives min 5.0 and max 5.0; then Integer 2 gives min 2.0
	 * and max 5.0.
	 */
	private void updateItemResult(Double newValue) {
		// Rebuilds the map with null slots if the protected field has been set to null.
		if (this.values == null) {
			initItemResult();
		}
		Double min, max;
		if ((min = this.values.get("min")) != null) {
			min = min.doubleValue();
		} else {
			min = Double.MAX_VALUE;
		}
		if ((max = this.values.get("max")) != null) {
			max = max.doubleValue();
		} else {
			max = -Double.MAX_VALUE;
		}
		if (newValue > max) {
			max = newValue;
		}
		if (newValue < min) {
			min = newValue;
		}
		this.values.put("min", min);
		this.values.put("max", max);
	}

}
