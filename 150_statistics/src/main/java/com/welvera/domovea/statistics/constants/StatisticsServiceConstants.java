/*
 * String codes wrapped by KindAggregateType and PeriodAggregateType, whose switch-based parsers
 * match input against them; any string not listed here parses to VALUE for kinds and DAY for
 * periods.
 */
package com.welvera.domovea.statistics.constants;

/**
 * StatisticsServiceConstants - String values of aggregate kinds and periods.
 */
public class StatisticsServiceConstants {

	/**
	 * Kind codes must stay distinct, since each is a switch case label.
	 */
	public final static String MINMAX_AGGREGATE_TYPE = "MINMAX";

	public final static String VALUE_AGGREGATE_TYPE = "VALUE";

	public final static String SUBTRACT_AGGREGATE_TYPE = "SUBTRACT";
	
	/**
	 * Period codes.
	 */
	public final static String ITEM_PERIOD_AGGREGATE = "ITEM";

	public final static String HOUR_PERIOD_AGGREGATE = "HOUR";

	public final static String DAY_PERIOD_AGGREGATE = "DAY";

	public final static String WEEK_PERIOD_AGGREGATE = "WEEK";

	public final static String MONTH_PERIOD_AGGREGATE = "MONTH";

	public final static String YEAR_PERIOD_AGGREGATE = "YEAR";
}
