package com.welvera.domovea.statistics.enums;

import com.welvera.domovea.statistics.constants.StatisticsServiceConstants;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * PeriodAggregateType - Period used to group aggregated data.
 */
public enum PeriodAggregateType {

	/**
	 * Declaration order is not chronological (DAY precedes HOUR), so ordinal() or compareTo must
	 * not be used to rank period lengths.
	 */
	ITEM(StatisticsServiceConstants.ITEM_PERIOD_AGGREGATE), //
	DAY(StatisticsServiceConstants.DAY_PERIOD_AGGREGATE), //
	HOUR(StatisticsServiceConstants.HOUR_PERIOD_AGGREGATE), //
	MONTH(StatisticsServiceConstants.MONTH_PERIOD_AGGREGATE), //
	WEEK(StatisticsServiceConstants.WEEK_PERIOD_AGGREGATE), //
	YEAR(StatisticsServiceConstants.YEAR_PERIOD_AGGREGATE);

	/** The String value. */
	private final String value;

	/**
	 * Constructor.
	 * @param pValue
	 *            The String value of period aggregate
	 */
	private PeriodAggregateType(final String pValue) {
		value = pValue;
	}

	/**
	 * Simple getter, excluded from coverage.
	 * @return The period aggregate String value
	 */
	@CoverageIgnore(reason = "trivial")
	public String getPeriodAggregateType() {
		return value;
	}

	/**
	 * Check if caller parameter is equal to this period.
	 * @param pValue - Parameter period to check
	 * @return true if period caller is equal to this period
	 */
	public boolean equalsPeriod(final String pValue) {
		// Case-sensitive; false for null.
		return this.value.equals(pValue);
	}

	/**
	 * From a string value, extract {@link PeriodAggregateType}.
	 * @param pValue - String period agregate
	 * @return {@link PeriodAggregateType}, DAY value by default
	 */
	public static PeriodAggregateType getPeriodTypeFromString(final String pValue) {
		PeriodAggregateType result;
		// A null value throws NullPointerException; any unknown string, including wrong case,
		// silently falls back to DAY, so a typo requests daily grouping.
		switch (pValue) {
		case StatisticsServiceConstants.ITEM_PERIOD_AGGREGATE:
			result = ITEM;
			break;
		case StatisticsServiceConstants.HOUR_PERIOD_AGGREGATE:
			result = HOUR;
			break;
		case StatisticsServiceConstants.DAY_PERIOD_AGGREGATE:
			result = DAY;
			break;
		case StatisticsServiceConstants.WEEK_PERIOD_AGGREGATE:
			result = WEEK;
			break;
		case StatisticsServiceConstants.MONTH_PERIOD_AGGREGATE:
			result = MONTH;
			break;
		case StatisticsServiceConstants.YEAR_PERIOD_AGGREGATE:
			result = YEAR;
			break;
		default:
			result = DAY;
			break;
		}
		return result;
	}

}
