package com.welvera.domovea.measures.enums;

import com.welvera.domovea.measures.constants.MeasuresGenericConstants;

/**
 * The periods measures are aggregated over, each with its text form (the aggregate kind).
 */
public enum Period {
    HOUR(MeasuresGenericConstants.HOUR_PERIOD),
    DAY(MeasuresGenericConstants.DAY_PERIOD),
    WEEK(MeasuresGenericConstants.WEEK_PERIOD),
    MONTH(MeasuresGenericConstants.MONTH_PERIOD),
    YEAR(MeasuresGenericConstants.YEAR_PERIOD);

    private final String value;

    private Period(final String pValue) {
        value = pValue;
    }

    public String getPeriod() {
        return value;
    }

    /**
     * @return true when pValue is the text form of this period
     */
    public boolean equalsPeriod(final String pValue) {
        return value.equals(pValue);
    }

    /**
     * @return the period whose text form is pValue, or null when none is
     */
    public static Period getPeriodTypeFromString(final String pValue) {
        // Matching is exact and case-sensitive; an unknown text gives null instead of the
        // exception the built-in valueOf(String) throws.
        for (Period period : values()) {
            if (period.value.equals(pValue)) {
                return period;
            }
        }
        return null;
    }
}
