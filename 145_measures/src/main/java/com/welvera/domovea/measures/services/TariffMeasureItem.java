/*
 * Describes a tariff measure: a subscription uid, a writable tariff id, and a current per-unit
 * cost with the date it last changed, all read through @Getter-bound methods. Costs are written
 * through operations rather than setters, either at today's date or at a given date, and
 * getTariffCostHistory returns the tariff cost history as a NumberDataResult.
 */
package com.welvera.domovea.measures.services;

import com.welvera.domovea.statistics.result.NumberDataResult;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.joda.time.DateTime;

/**
 * Functional item definition for a tariff measure
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Tariff measure functionnal item")
@Version("1.4.0")
public interface TariffMeasureItem extends MeasureItem {

	/* ------------- STATIC ------------- */

	final public static String MEASURE_TYPE = "TARIFF";

	/* ------------- PROPERTY ------------- */

	@Property(access = "RE")
	@Description("Determines the subscription uid")
	final static String PROPERTY_SUBSCRIPTION_UID = "subscriptionUid";

	/**
	 * The cost must be at least 0 and has no declared upper bound, unlike the energy values, which
	 * are capped at Float.MAX_VALUE.
	 */
	@Property(access = "RE")
	@Description("Determines the tariff cost (units : water:currency/m3, gaz:currency/m3, electricity:currency/kWh)")
	@Numeric(min = "0", step = "0.001")
	final static String PROPERTY_CURRENT_TARIFF_COST = "currentTariffCost";

	@Property(access = "RE")
	@Description("Determines the last current tariff cost date change.")
	final static String PROPERTY_DATE_CURRENT_TARIFF_COST_CHANGE = "currentTariffCostDateChange";

	@Property(access = "RWE")
	@Description("Determines the tariff ID")
	final static String PROPERTY_TARIFF_ID = "tariffId";

	/* ------------- GETTER ------------- */

	@Getter(PROPERTY_SUBSCRIPTION_UID)
	public String getSubscriptionUid();

	@Getter(PROPERTY_CURRENT_TARIFF_COST)
	public Double getCurrentTariffCost();

	@Getter(PROPERTY_TARIFF_ID)
	public Integer getTariffId();

	@Setter(PROPERTY_TARIFF_ID)
	public void setTariffId(final Integer tariffId);

	@Getter(PROPERTY_DATE_CURRENT_TARIFF_COST_CHANGE)
	public String getCurrentTariffCostDateChange();

	/* ------------- OPERATION ------------- */

	@Operation
	@Description("Set a tariff cost at today's date (units : water:currency/m3, gaz:currency/m3, electricity:currency/kWh).")
	public void setCurrentTariffCost(
			@Numeric(min = "0", step = "0.0001") @Description("New current tariff cost.") Double cost);

	/**
	 * Takes the date as a String, and an overload taking a joda-time DateTime follows.
	 * setCurrentTariffCost above declares step 0.0001 on its cost, while this method and the
	 * property use 0.001.
	 */
	@Operation
	@Description("Set a tariff cost at specified date (units : water:currency/m3, gaz:currency/m3, electricity:currency/kWh).")
	public void setTariffCost(
			@Description("Date to set the tariff cost.") String date, 
			@Numeric(min = "0", step = "0.001") @Description("New tariff cost since a date.") Double cost);
	
	//Not exposed in the item !!!
	
	public void setTariffCost(final DateTime date, @Numeric(min = "0", step = "0.001") final Double cost);
	
	/**
	 * Takes no date range, unlike getEnergyHistory and getMinMaxData.
	 */
	@Operation
	@Description("Get tariff history data.")
	public NumberDataResult getTariffCostHistory();
	
}
