/*
 * Keeps the most recent Boolean passed to updateItemResult. Any other argument, including null, is
 * logged and leaves the earlier value in place. getValue returns null until a Boolean arrives.
 */
package com.welvera.domovea.statistics.result.item.impl;

import com.welvera.domovea.statistics.result.item.BooleanItemDataResult;

import org.joda.time.DateTime;

public class BooleanItemDataResultImpl extends AbstractItemDataResult implements BooleanItemDataResult {

	private Boolean value;
	
	public BooleanItemDataResultImpl(DateTime date) {
		super(date);
	}

	@Override
	public void updateItemResult(Object newValue) {
		if (newValue instanceof Boolean) {
			this.value = (Boolean)newValue;
		} else {
			logger.warn(String.format("%s : unexpected type.", getClass().getName()));
		}
	}

	public Boolean getValue() {
		return value;
	}

}
