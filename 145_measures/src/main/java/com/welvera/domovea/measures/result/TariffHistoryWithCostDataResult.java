/*
 * Narrows the generic DataResult to tariff history items that carry cost, exposing them through a
 * getter annotated with the key "data".
 */
package com.welvera.domovea.measures.result;

import com.welvera.domovea.measures.result.item.TariffHistoryWithCostItemDataResult;
import com.welvera.domovea.statistics.result.DataResult;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;

public interface TariffHistoryWithCostDataResult extends DataResult<TariffHistoryWithCostItemDataResult> {
	
	@Getter("data")
	List<TariffHistoryWithCostItemDataResult> getData();
	
}
