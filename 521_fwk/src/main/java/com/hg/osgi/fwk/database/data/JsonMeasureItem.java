/*
 * Wraps a JSON text as a String item value; the constructors without an id or end date pass null
 * for them to the full constructor.
 */
package com.hg.osgi.fwk.database.data;

import org.joda.time.DateTime;

/**
 * Measure item of a JSON measure: the value is a JSON text.
 */
public class JsonMeasureItem extends MeasureItem {

	private String value;

	public JsonMeasureItem() {
	}

	public JsonMeasureItem(DateTime beginDate, String value) {
		this(null, beginDate, null, value);
	}

	public JsonMeasureItem(DateTime beginDate, DateTime endDate, String value) {
		this(null, beginDate, endDate, value);
	}

	public JsonMeasureItem(Long id, DateTime beginDate, DateTime endDate, String value) {
		super(id, beginDate, endDate);
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Stores the String as given, without parsing it; a non-String value throws
		// ClassCastException.
		this.value = (String) value;
	}
}
