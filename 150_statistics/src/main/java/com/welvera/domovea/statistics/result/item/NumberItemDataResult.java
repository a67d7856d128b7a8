package com.welvera.domovea.statistics.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * NumberItemDataResult - Numeric value of an item result */
public interface NumberItemDataResult extends ItemDataResult {

	/**
	 * Property value
	 */
	@Description("Property value.")
	String PROPERTY_VALUE = "value";

	/**
	 * Value of item
	 * @return Value of item
	 */
	@Getter(PROPERTY_VALUE)
	Double getValue();
}
