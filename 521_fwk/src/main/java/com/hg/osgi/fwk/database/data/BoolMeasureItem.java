/*
 * Wraps a nullable Boolean as the value of a measure item; the shorter constructors pass a null
 * id, and also a null end date when none is given.
 */
package com.hg.osgi.fwk.database.data;

import org.joda.time.DateTime;

/**
 * Measure item of a BOOLEAN measure.
 */
public class BoolMeasureItem extends MeasureItem {

	private Boolean value;

	public BoolMeasureItem() {
	}

	public BoolMeasureItem(DateTime beginDate, Boolean value) {
		this(null, beginDate, null, value);
	}

	public BoolMeasureItem(DateTime beginDate, DateTime endDate, Boolean value) {
		this(null, beginDate, endDate, value);
	}

	public BoolMeasureItem(Long id, DateTime beginDate, DateTime endDate, Boolean value) {
		super(id, beginDate, endDate);
		this.value = value;
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Casts rather than converts: a non-Boolean value throws ClassCastException, and null is
		// kept.
		this.value = (Boolean) value;
	}
}
