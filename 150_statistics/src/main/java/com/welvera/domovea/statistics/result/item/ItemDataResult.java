package com.welvera.domovea.statistics.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;

import org.joda.time.DateTime;

/**
 * ItemDataResult - Item result interface - All Item result must implement this interface */
public interface ItemDataResult {

	/**
	 * Property date.
	 */
	@Description("Property date item.")
	String PROPERTY_DATE = "date";

	/**
	 * Date of item.
	 * @return Date of item
	 */
	@Getter(PROPERTY_DATE)
	String getDate();

	/**
	 * Get date as date time object
	 * @return Date as date object
	 */
	@Ignore
	DateTime getDateAsObject();

	/**
	 * Update item result with default value (when value is null)
	 * @param pDefaultValue
	 *            Value by default
	 */
	void updateItemResult(final Object pDefaultValue);
}
