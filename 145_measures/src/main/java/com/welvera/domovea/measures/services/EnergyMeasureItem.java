/*
 * Describes an energy measure bound to a device: String-keyed maps of index values per hour, day,
 * week, month and year, a total for each of those periods, a day cost total and a day tendency,
 * plus a writable subscription uid and a getEnergyHistory operation that takes an aggregation type
 * and two dates. Every getter is tied to its property constant through @Getter, so changing a
 * constant's string changes the property name that getter is bound to.
 */
package com.welvera.domovea.measures.services;

import com.welvera.domovea.measures.result.EnergyHistoryWithCostDataResult;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * Functional item definition for an energy measure
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Energy device measure functionnal item")
@Version("1.4.0")
public interface EnergyMeasureItem extends DeviceMeasureItem {

	public final static String PROPERTY_TARIFF_PROPERTY_NAME = "tariffPropertyName";

	/* ------------- PROPERTY ------------- */

	@Property(access = "RE")
	@Description("Consumption tendency between yesterday and today.")
	@Numeric(min = "-3.4028235E38", max = "3.4028235E38", step = "0.01")
	final static String PROPERTY_DAY_TENDENCY = "dayTendency";

	/**
	 * The numeric bounds below run from 0 to 3.4028235E38, which equals Float.MAX_VALUE, with step
	 * 1 for index values; the day tendency above is the only property allowed to go negative, its
	 * lower bound being the same magnitude negated.
	 */
	@Property(access = "RE")
	@Description("Device energy index hour values.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_HOUR_VALUES = "hourValues";

	@Property(access = "RE")
	@Description("Device energy index day values.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_DAY_VALUES = "dayValues";

	@Property(access = "RE")
	@Description("Device energy index week values.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_WEEK_VALUES = "weekValues";

	@Property(access = "RE")
	@Description("Device energy index month values.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_MONTH_VALUES = "monthValues";

	@Property(access = "RE")
	@Description("Device energy index year values.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_YEAR_VALUES = "yearValues";

	/**
	 * Totals use the same range and the same step of 1 as the per-period maps.
	 */
	@Property(access = "RE")
	@Description("Device energy hour total value.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_HOUR_TOTAL_VALUE = "hourTotalValue";

	@Property(access = "RE")
	@Description("Device energy day total value.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_DAY_TOTAL_VALUE = "dayTotalValue";

	@Property(access = "RE")
	@Description("Device energy week total value.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_WEEK_TOTAL_VALUE = "weekTotalValue";

	@Property(access = "RE")
	@Description("Device energy month total value.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_MONTH_TOTAL_VALUE = "monthTotalValue";

	@Property(access = "RE")
	@Description("Device energy year total value.")
	@Numeric(min = "0", max = "3.4028235E38", step = "1")
	final static String PROPERTY_ENERGY_YEAR_TOTAL_VALUE = "yearTotalValue";

	/**
	 * The cost total keeps the full range but steps by 0.01, matching the tendency's step rather
	 * than the index step of 1.
	 */
	@Property(access = "RE")
	@Description("Device energy day cost total.")
	@Numeric(min = "0", max = "3.4028235E38", step = "0.01")
	final static String PROPERTY_ENERGY_DAY_COST_TOTAL_VALUE = "dayCostTotalValue";

	@Property(access = "RWE")
	@Description("Device sensor uid.")
	final static String PROPERTY_SUBSCRIPTION_UID = "subscriptionUid";

	/* ------------- GETTER ------------- */

	@Getter(PROPERTY_SUBSCRIPTION_UID)
	public String getSubscriptionUid();
	
	@Setter(PROPERTY_SUBSCRIPTION_UID)
	public void setSubscriptionUid(final String subscriptionUid);

	/**
	 * Every period map has String keys and Double values; this interface does not define the key
	 * format.
	 */
	@Getter(PROPERTY_ENERGY_HOUR_VALUES)
	public Map<String, Double> getHourValues();

	@Getter(PROPERTY_ENERGY_DAY_VALUES)
	public Map<String, Double> getDayValues();

	@Getter(PROPERTY_ENERGY_WEEK_VALUES)
	public Map<String, Double> getWeekValues();

	@Getter(PROPERTY_ENERGY_MONTH_VALUES)
	public Map<String, Double> getMonthValues();

	@Getter(PROPERTY_ENERGY_YEAR_VALUES)
	public Map<String, Double> getYearValues();

	@Getter(PROPERTY_ENERGY_HOUR_TOTAL_VALUE)
	public Double getHourTotalValue();

	@Getter(PROPERTY_ENERGY_DAY_TOTAL_VALUE)
	public Double getDayTotalValue();

	@Getter(PROPERTY_ENERGY_WEEK_TOTAL_VALUE)
	public Double getWeekTotalValue();

	@Getter(PROPERTY_ENERGY_MONTH_TOTAL_VALUE)
	public Double getMonthTotalValue();

	@Getter(PROPERTY_ENERGY_YEAR_TOTAL_VALUE)
	public Double getYearTotalValue();

	@Getter(PROPERTY_ENERGY_DAY_COST_TOTAL_VALUE)
	public Double getDayCostTotalValue();
	
	/**
	 * Bound to PROPERTY_DAY_TENDENCY, declared at the top of the interface, whose numeric range is
	 * symmetric about zero.
	 */
	@Getter(PROPERTY_DAY_TENDENCY)
	public Double getDayTendency();

	/* ------------- OPERATION ------------- */

	@Operation
	@Description("Get energy history.")
	public EnergyHistoryWithCostDataResult getEnergyHistory(
			@Description("Represents the data aggregate type") PeriodAggregateType aggregateType, 
			@Description("Represents a date according to ISO Standard (format: YYYY-MM-dd)") String startDate,
			@Description("Represents a date according to ISO Standard (format: YYYY-MM-dd)") String endDate);
}
