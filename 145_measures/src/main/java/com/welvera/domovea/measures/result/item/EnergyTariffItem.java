/*
 * Declares one per-tariff entry inside an energy history row, with read properties for id, cost
 * and consumption.
 */
package com.welvera.domovea.measures.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Setter;

public interface EnergyTariffItem {

	@Description("Property id.")
	final static String PROPERTY_ID = "id";

	@Description("Property cost.")
	final static String PROPERTY_COST = "cost";

	@Description("Property consumption.")
	final static String PROPERTY_CONSUMPTION = "consumption";

	@Getter(PROPERTY_ID)
	public Integer getId();

	@Getter(PROPERTY_COST)
	public Double getCost();

	@Getter(PROPERTY_CONSUMPTION)
	public Double getConsumption();
	
	@Setter(PROPERTY_CONSUMPTION)
	public void setConsumption(Double consumption);
	
	//Not exposed in the item !!!
	
	@Ignore
	public void setUnitCost(final Double cost);

}
