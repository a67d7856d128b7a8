/*
 * Describes a device measure that keeps current hour and day values as String-keyed maps of
 * Doubles and answers min-max queries for an aggregation type over a start and end date. Both
 * value properties are declared with access R, whereas EnergyMeasureItem uses the same hourValues
 * and dayValues names with access RE.
 */
package com.welvera.domovea.measures.services;

import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.MinMaxDataResult;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * Functional item definition for a sensor measure based on a device sensor
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Min max measure functionnal item")
@Version("1.4.0")
public interface MinMaxMeasureItem extends DeviceMeasureItem {

	/* ------------- PROPERTY ------------- */

	@Property(access = "R")
	@Description("Measure current hour values.")
	final static String PROPERTY_HOUR_VALUES = "hourValues";

	/**
	 * Unlike the energy item, this interface declares no week, month or year maps and no totals.
	 */
	@Property(access = "R")
	@Description("Measure current day values.")
	final static String PROPERTY_DAY_VALUES = "dayValues";
	
	/* ------------- GETTER ------------- */

	@Getter(PROPERTY_HOUR_VALUES)
	public Map<String, Double> getHourValues();

	/**
	 * Keyed by String like the hour map; this interface does not define the key format.
	 */
	@Getter(PROPERTY_DAY_VALUES)
	public Map<String, Double> getDayValues();

	/* ------------- OPERATION ------------- */

	@Operation
	@Description("Get min max data for a specified period type and the specified date.")
	public MinMaxDataResult getMinMaxData(
			@Description("Represents the data aggregate type.") PeriodAggregateType aggregateType, 
			@Description("A String represents a date according to ISO Standard (format: YYYY-MM-dd).") String startDate,
			@Description("A String represents a date according to ISO Standard (format: YYYY-MM-dd).") String endDate);
}
