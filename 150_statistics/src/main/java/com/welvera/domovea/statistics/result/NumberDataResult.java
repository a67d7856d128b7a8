package com.welvera.domovea.statistics.result;

import com.welvera.domovea.statistics.result.item.NumberItemDataResult;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;

/**
 * NumberDataResult - Data number result is a data result number implementation
 *
 */
public interface NumberDataResult extends DataResult<NumberItemDataResult> {
	
	/**
	 * Return list of results
	 * @return List of results
	 */
	@Getter(PROPERTY_DATA)
	List<NumberItemDataResult> getData();
}
