package com.welvera.domovea.statistics.result;

import com.welvera.domovea.statistics.result.item.MinMaxItemDataResult;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;

/**
 * MinMaxDataResult - Data min max result is a data result min max implementation
 *
 */
public interface MinMaxDataResult extends DataResult<MinMaxItemDataResult> {
	
	/**
	 * Return list of results
	 * @return List of results
	 */
	@Getter(PROPERTY_DATA)
	List<MinMaxItemDataResult> getData();
}
