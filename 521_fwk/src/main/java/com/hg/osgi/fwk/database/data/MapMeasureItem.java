/*
 * Holds named values as a String-keyed map item value; the shorter constructors pass a null id,
 * and a null end date when none is given.
 */
package com.hg.osgi.fwk.database.data;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Measure item of a MAP measure: named values.
 *
 * @param <T> the type of the values
 */
public class MapMeasureItem<T> extends MeasureItem {

	private Map<String, T> value;

	public MapMeasureItem() {
	}

	public MapMeasureItem(DateTime beginDate, Map<String, T> value) {
		this(null, beginDate, null, value);
	}

	public MapMeasureItem(DateTime beginDate, DateTime endDate, Map<String, T> value) {
		this(null, beginDate, endDate, value);
	}

	public MapMeasureItem(Long id, DateTime beginDate, DateTime endDate, Map<String, T> value) {
		super(id, beginDate, endDate);
		this.value = value;
	}

	@Override
	public Map<String, T> getValue() {
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		// Only checks that the value is a Map; keys or values of other types pass unchecked, and
		// null is kept.
		this.value = (Map<String, T>) value;
	}
}
