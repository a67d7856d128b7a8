/*
 * Declares one row of a tariff change history, holding a single TariffItem under the tariff
 * property, unlike the energy history row, which holds a set of tariff items.
 */
package com.welvera.domovea.measures.result.item;

import com.welvera.domovea.statistics.result.item.ItemDataResult;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

public interface TariffHistoryWithCostItemDataResult extends ItemDataResult {

	@Description("Property tariff.")
	final static String PROPERTY_TARIFF = "tariff";
	
	@Getter(PROPERTY_TARIFF)
	public TariffItem getTariff();

}
