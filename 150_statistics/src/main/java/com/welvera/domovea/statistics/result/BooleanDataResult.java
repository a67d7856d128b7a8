package com.welvera.domovea.statistics.result;

import com.welvera.domovea.statistics.result.item.BooleanItemDataResult;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;

/**
 * BooleanDataResult - Data boolean result is a data result boolean implementation
 *
 */
public interface BooleanDataResult extends DataResult<BooleanItemDataResult> {
	
	/**
	 * Return list of results
	 * @return List of results
	 */
	@Getter(PROPERTY_DATA)
	List<BooleanItemDataResult> getData();
}
