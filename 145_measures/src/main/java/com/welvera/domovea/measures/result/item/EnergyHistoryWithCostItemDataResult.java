/*
 * Declares one row of an energy history with cost, exposing consumption, cost and a set of
 * EnergyTariffItem entries through getters bound by @Getter to the property name constants.
 */
package com.welvera.domovea.measures.result.item;

import com.welvera.domovea.statistics.result.item.ItemDataResult;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.Set;

/**
 * Result of getEnergyHistory
 */
public interface EnergyHistoryWithCostItemDataResult extends ItemDataResult {

	@Description("Property consumption.")
	final static String PROPERTY_CONSUMPTION = "consumption";

	@Description("Property cost.")
	final static String PROPERTY_COST = "cost";

	@Description("Property tariffs.")
	final static String PROPERTY_TARIFFS = "tariffs";

	@Getter(PROPERTY_CONSUMPTION)
	public Double getConsumption();

	@Getter(PROPERTY_COST)
	public Double getCost();

	@Getter(PROPERTY_TARIFFS)
	public Set<EnergyTariffItem> getTariffs();
	
	//Not exposed in the item !!!
	
	public void setTariffConsumption(int tariffId, Double consumption);
	
	/**
	 * Both tariff setters take a primitive int id, whereas EnergyTariffItem.getId returns an
	 * Integer.
	 */
	public void setTariffUnitCost(int tariffId, Double cost);
}
