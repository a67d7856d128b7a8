package com.welvera.domovea.statistics.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;

import java.util.Map;

/**
 * IndexesItemDataResult - Indexes values of an item result */
public interface IndexesItemDataResult extends ItemDataResult {

	/**
	 * Property indexes
	 */
	@Description("Property indexes.")
	String PROPERTY_INDEXES = "indexes";

	/**
	 * Indexes of item
	 * @return Indexes of item
	 */
	@Getter(PROPERTY_INDEXES)
	Map<String, Double> getIndexes();

	/**
	 * Get raw indexes
	 * @return Raw indexes
	 */
	@Ignore
	Map<Integer, Double> getRawIndexes();
}
