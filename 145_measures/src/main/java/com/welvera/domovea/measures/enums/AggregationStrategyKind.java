/*
 * Maps aggregation strategy names to enum constants and back. Each constant holds its text from
 * MeasuresGenericConstants, and getAggregationStrategyKind returns that text.
 * getAggregationStrategyKindFromString converts a text back and treats any unrecognised text as
 * AVERAGE.
 */
package com.welvera.domovea.measures.enums;

import com.welvera.domovea.measures.constants.MeasuresGenericConstants;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * 
 * @~english
 * @brief List of AggregationStrategyKind values
 */
public enum AggregationStrategyKind
{
    AVERAGE(MeasuresGenericConstants.AVERAGE_AGGREGATION_STRATEGY),
    MINMAX(MeasuresGenericConstants.MINMAX_AGGREGATION_STRATEGY),
    SUBTRACT(MeasuresGenericConstants.SUBTRACT_AGGREGATION_STRATEGY);

    private String value;

    /**
     * Value private constructor for enum
     * 
     * @param pValue
     *            Enum value
     */
    private AggregationStrategyKind(final String pValue)
    {
        value = pValue;
    }

    @CoverageIgnore(reason = "trivial")
    public String getAggregationStrategyKind()
    {
        return value;
    }

    public boolean equalsAggregationStrategyKind(final String pValue)
    {
        // Case sensitive comparison
        return value.equals(pValue);
    }

    public static AggregationStrategyKind getAggregationStrategyKindFromString(final String pValue)
    {
        final AggregationStrategyKind result;

        // Switching on a String throws NullPointerException for null input. Matching is case
        // sensitive, so "minmax" falls to the default and yields AVERAGE.
        switch (pValue)
        {
            case MeasuresGenericConstants.MINMAX_AGGREGATION_STRATEGY:
                result = MINMAX;

                break;

            case MeasuresGenericConstants.SUBTRACT_AGGREGATION_STRATEGY:
                result = SUBTRACT;

                break;

            // AVERAGE shares the default branch, so an explicit AVERAGE and any unknown text give
            // the same result.
            case MeasuresGenericConstants.AVERAGE_AGGREGATION_STRATEGY:
            default:
                result = AVERAGE;
                break;
        }
        return result;
    }
}
