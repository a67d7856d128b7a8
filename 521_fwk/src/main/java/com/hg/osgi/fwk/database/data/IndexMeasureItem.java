package com.hg.osgi.fwk.database.data;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Measure item of an INDEXES measure: one value per index (e.g. per tariff index).
 *
 * @param <T> the type of the values
 */
public class IndexMeasureItem<T> extends MeasureItem {

	private Map<Integer, T> value;

	public IndexMeasureItem() {
	}

	public IndexMeasureItem(DateTime beginDate, Map<Integer, T> value) {
		this(null, beginDate, null, value);
	}

	public IndexMeasureItem(DateTime beginDate, DateTime endDate, Map<Integer, T> value) {
		this(null, beginDate, endDate, value);
	}

	public IndexMeasureItem(Long id, DateTime beginDate, DateTime endDate, Map<Integer, T> value) {
		super(id, beginDate, endDate);
		// The map is kept as given, not copied, so later changes by the caller show in the item.
		this.value = value;
	}

	@Override
	public Map<Integer, T> getValue() {
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		// Only the Map type is checked here, so wrong key or value types surface later, when
		// entries are read.
		this.value = (Map<Integer, T>) value;
	}
}
