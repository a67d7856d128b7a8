/*
 * Keeps the latest numeric value passed to updateItemResult as a Double. Any other argument is
 * logged and leaves the earlier value unchanged.
 */
package com.welvera.domovea.statistics.result.item.impl;

import com.welvera.domovea.statistics.result.item.NumberItemDataResult;

import org.joda.time.DateTime;

public class NumberItemDataResultImpl extends AbstractItemDataResult implements NumberItemDataResult {

	private Double value;
	
	public NumberItemDataResultImpl(DateTime date) {
		super(date);
	}

	@Override
	public void updateItemResult(Object newValue) {
		if (newValue instanceof Double) {
			this.value = (Double)newValue;
		} else if (newValue instanceof Integer) {
			this.value = ((Integer)newValue).doubleValue();
		} else {
			logger.warn(String.format("%s : unexpected type.", getClass().getName()));
		}
	}

	public Double getValue() {
		return value;
	}

}
