package com.welvera.domovea.statistics.enums;

import com.welvera.domovea.statistics.constants.StatisticsServiceConstants;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * KindAggregateType - Kind of aggregation applied to the data.
 *
 */
public enum KindAggregateType {

	/**
	 * Each constant's string must match its case in getKindTypeFromString, or parsing it will
	 * silently yield VALUE.
	 */
	SUBTRACT(StatisticsServiceConstants.SUBTRACT_AGGREGATE_TYPE), //
	VALUE(StatisticsServiceConstants.VALUE_AGGREGATE_TYPE), //
	MINMAX(StatisticsServiceConstants.MINMAX_AGGREGATE_TYPE);

	/** The String value. */
	private final String value;

	/**
	 * Constructor.
	 * @param pValue
	 *            The String value of kind aggregate
	 */
	private KindAggregateType(final String pValue) {
		value = pValue;
	}

	/**
	 * Simple getter, excluded from coverage.
	 * @return The kind aggregate String value
	 */
	@CoverageIgnore(reason = "trivial")
	public String getKindAggregateType() {
		return value;
	}

	/**
	 * Check if caller parameter is equal to this kind.
	 * @param pValue - Parameter kind to check
	 * @return true if kind caller is equal to this kind
	 */
	public boolean equalsKind(final String pValue) {
		// Comparison is case-sensitive and false for null, since value is never null.
		return this.value.equals(pValue);
	}

	/**
	 * From a string value, extract {@link KindAggregateType}.
	 * @param pValue - String kind agregate
	 * @return {@link KindAggregateType}, VALUE value by default
	 */
	public static KindAggregateType getKindTypeFromString(final String pValue) {
		KindAggregateType result;
		// A null value throws NullPointerException from the string switch; any other unknown
		// string, including lowercase "subtract", falls back to VALUE rather than failing.
		switch (pValue) {
		case StatisticsServiceConstants.SUBTRACT_AGGREGATE_TYPE:
			result = SUBTRACT;
			break;
		case StatisticsServiceConstants.MINMAX_AGGREGATE_TYPE:
			result = MINMAX;
			break;
		case StatisticsServiceConstants.VALUE_AGGREGATE_TYPE:
			result = VALUE;
			break;
		default:
			result = VALUE;
			break;
		}
		return result;
	}
}
