package com.welvera.domovea.statistics.result;

import com.welvera.domovea.statistics.result.item.IndexesItemDataResult;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;

/**
 * IndexesDataResult - Data indexes result is a data result indexes implementation
 *
 */
public interface IndexesDataResult extends DataResult<IndexesItemDataResult> {
	
	/**
	 * Return list of results
	 * @return List of results
	 */
	@Getter(PROPERTY_DATA)
	List<IndexesItemDataResult> getData();
}
