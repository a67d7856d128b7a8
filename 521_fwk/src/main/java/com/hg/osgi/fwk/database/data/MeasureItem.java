package com.hg.osgi.fwk.database.data;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * One sample of a measure: a value valid from a begin date (and up to an optional end date), with
 * the id the storage gave it (null until stored). Subclasses hold the value of each measure type.
 */
public abstract class MeasureItem {

	private Long id;
	private DateTime beginDate;
	private DateTime endDate;

	protected MeasureItem() {
	}

	/**
	 * Protected: only subclasses build items, each one fixing the type of the value.
	 */
	protected MeasureItem(Long id, DateTime beginDate, DateTime endDate) {
		this.id = id;
		this.beginDate = beginDate;
		this.endDate = endDate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DateTime getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(DateTime beginDate) {
		this.beginDate = beginDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}

	public abstract Object getValue();

	/**
	 * Sets the value, converted to the type of the item.
	 */
	public abstract void setValue(Object value);

	/**
	 * @return the item as event properties: "id", "beginDate" and "endDate" (in ms) and "value",
	 *         each only when set
	 */
	public Map<String, Object> toMap() {
		// A new map on every call; readers must not expect all four keys, since null fields are
		// left out.
		Map<String, Object> map = new HashMap<String, Object>();
		if (id != null) {
			map.put("id", id);
		}
		if (beginDate != null) {
			// Sent as milliseconds since the epoch, which drops the time zone of the DateTime.
			map.put("beginDate", beginDate.getMillis());
		}
		if (endDate != null) {
			map.put("endDate", endDate.getMillis());
		}
		if (getValue() != null) {
			// The value object itself goes in, so a map value is shared with the item.
			map.put("value", getValue());
		}
		return map;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", beginDate=" + beginDate + ", endDate=" + endDate
				+ ", value=" + getValue() + "]";
	}
}
