/*
 * Narrows the generic DataResult to energy history items that carry cost, exposing them through a
 * getter annotated with the key "data".
 */
package com.welvera.domovea.measures.result;

import com.welvera.domovea.measures.result.item.EnergyHistoryWithCostItemDataResult;
import com.welvera.domovea.statistics.result.DataResult;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;

public interface EnergyHistoryWithCostDataResult extends DataResult<EnergyHistoryWithCostItemDataResult> {
	
	@Getter("data")
	List<EnergyHistoryWithCostItemDataResult> getData();
	
}
