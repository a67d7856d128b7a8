/*
 * Describes a subscription measure: its energy type, the uid and property name of a tariff item,
 * the current tariff, the subscription type and the date of the last tariff change, plus an
 * operation returning the tariff change history with cost. Each writable property, declared with
 * access RWE, pairs a @Getter with a @Setter, while the RE and R properties expose only getters.
 */
package com.welvera.domovea.measures.services;

import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.enums.SubscriptionType;
import com.welvera.domovea.measures.result.TariffHistoryWithCostDataResult;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Functional item definition for a subscription measure
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Subscription measure functionnal item")
@Version("1.4.0")
public interface SubscriptionMeasureItem extends MeasureItem {

	/* ------------- STATIC ------------- */

	final public static String MEASURE_TYPE = "SUBSCRIPTION";

	/* ------------- PROPERTY ------------- */

	@Property(access = "R")
	@Description("Determines the energy type.")
	final static String PROPERTY_ENERGY_TYPE = "energyType";

	/**
	 * The tariff uid is writable, while its companion property name below is read-only.
	 */
	@Property(access = "RWE")
	@Description("Determines the item tariff uid")
	final static String PROPERTY_ITEM_TARIFF_UID = "itemTariffUid";
	
	@Property(access = "RE")
	@Description("Determines the item tariff property name")
	final static String PROPERTY_ITEM_TARIFF_PROPERTY_NAME = "itemTariffPropertyName";

	/**
	 * The current tariff is held as a String here; a separate Integer id is returned by
	 * getCurrentTariffId at the end of the interface.
	 */
	@Property(access = "RWE")
	@Description("Determines the current tariff")
	final static String PROPERTY_CURRENT_TARIFF = "currentTariff";
	
	@Property(access = "RWE")
	@Description("Determines the subscription type")
	final static String PROPERTY_SUBSCRIPTION_TYPE = "subscriptionType";
	
	/**
	 * The change date is a String, not a date type, and can only be read.
	 */
	@Property(access = "RE")
	@Description("Last tariff change date.")
	final static String PROPERTY_LAST_TARIFF_CHANGE_DATE = "lastTariffChangeDate";

	/* ------------- GETTER ------------- */

	@Getter(PROPERTY_ENERGY_TYPE)
	public EnergyType getEnergyType();

	@Getter(PROPERTY_ITEM_TARIFF_UID)
	public String getItemTariffUid();

	@Setter(PROPERTY_ITEM_TARIFF_UID)
	public void setItemTariffUid(final String itemTariffUid);
	
	@Getter(PROPERTY_ITEM_TARIFF_PROPERTY_NAME)
	public String getItemTariffPropertyName();

	@Setter(PROPERTY_CURRENT_TARIFF)
	public void setCurrentTariff(final String currentTariff);

	@Getter(PROPERTY_CURRENT_TARIFF)
	public String getCurrentTariff();
	
	@Getter(PROPERTY_SUBSCRIPTION_TYPE)
	public SubscriptionType getSubscriptionType();

	/**
	 * setSubscriptionType takes the SubscriptionType enum, so only that enum's constants can be
	 * written.
	 */
	@Setter(PROPERTY_SUBSCRIPTION_TYPE)
	public void setSubscriptionType(final SubscriptionType subscriptionType);

	@Getter(PROPERTY_LAST_TARIFF_CHANGE_DATE)
	public String getLastTariffChangeDate();

	/* ------------- OPERATION ------------- */

	@Operation
	@Description("Get the tariffs changes history.")
	public TariffHistoryWithCostDataResult getTariffsChangesHistory();
	
	//Not exposed in the item !!!
	
	public Integer getCurrentTariffId();
}
