package com.welvera.domovea.statistics.constants;

/**
 * StatisticsConstants - min and max keys for key minMax response element
 */
public class StatisticsConstants {

	/**
	 * Keys used in the min max map of a result item.
	 */
	public static final String MIN = "min";
	public static final String MAX = "max";
}
