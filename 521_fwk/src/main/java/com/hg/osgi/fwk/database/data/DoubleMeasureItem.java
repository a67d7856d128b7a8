package com.hg.osgi.fwk.database.data;

import org.joda.time.DateTime;

/**
 * Measure item of a DOUBLE measure; any number given as value is taken as a double.
 */
public class DoubleMeasureItem extends MeasureItem {

	private Double value;

	public DoubleMeasureItem() {
	}

	public DoubleMeasureItem(DateTime beginDate, Double value) {
		this(null, beginDate, null, value);
	}

	public DoubleMeasureItem(DateTime beginDate, DateTime endDate, Double value) {
		this(null, beginDate, endDate, value);
	}

	public DoubleMeasureItem(Long id, DateTime beginDate, DateTime endDate, Double value) {
		super(id, beginDate, endDate);
		this.value = value;
	}

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Any Number is widened, e.g. Integer 3 becomes 3.0; a Long above 2^53 may lose precision.
		// A non-number throws ClassCastException.
		this.value = value == null ? null : ((Number) value).doubleValue();
	}
}
