package com.welvera.domovea.statistics.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.Map;

/**
 * MinMaxItemDataResult - Minimum, Maximum aggregate value (for use with min max measure item) */
public interface MinMaxItemDataResult extends ItemDataResult{

	/**
	 * Property min max.
	 */
	@Description("Property minMax.")
	String PROPERTY_MINMAX = "minMax";

	/**
	 * Min max value of item
	 * @return Min max value of item
	 */
	@Getter(PROPERTY_MINMAX)
	Map<String, Double> getMinMax();
}
