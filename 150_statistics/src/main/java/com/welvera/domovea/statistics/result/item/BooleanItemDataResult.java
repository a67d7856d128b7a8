package com.welvera.domovea.statistics.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * BooleanItemDataResult - Boolean value of an item result */
public interface BooleanItemDataResult extends ItemDataResult {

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
	Boolean getValue();
}
