package com.hg.osgi.fwk.database.data;

import org.joda.time.DateTime;

/**
 * Measure item of an INTEGER measure; a number given as value is truncated to an int (an average of integers, say).
 */
public class IntegerMeasureItem extends MeasureItem {

	private Integer value;

	public IntegerMeasureItem() {
	}

	public IntegerMeasureItem(DateTime beginDate, Integer value) {
		this(null, beginDate, null, value);
	}

	public IntegerMeasureItem(DateTime beginDate, DateTime endDate, Integer value) {
		this(null, beginDate, endDate, value);
	}

	public IntegerMeasureItem(Long id, DateTime beginDate, DateTime endDate, Integer value) {
		super(id, beginDate, endDate);
		this.value = value;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// intValue truncates toward zero: 2.7 gives 2, -2.7 gives -2; a Long outside the int range
		// wraps. Null stays null.
		this.value = value == null ? null : ((Number) value).intValue();
	}
}
