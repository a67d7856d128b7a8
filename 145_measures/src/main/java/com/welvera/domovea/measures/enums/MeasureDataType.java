/*
 * Lists the kinds of value a measure can carry, each tied to its text in MeasuresGenericConstants,
 * and converts text back to a constant. The lookup is case sensitive and treats unknown text as
 * DOUBLE.
 */
package com.welvera.domovea.measures.enums;

import com.welvera.domovea.measures.constants.MeasuresGenericConstants;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

public enum MeasureDataType {
    BOOLEAN(MeasuresGenericConstants.BOOLEAN_MEASURE_TYPE),
    DOUBLE(MeasuresGenericConstants.DOUBLE_MEASURE_TYPE),
    INTEGER(MeasuresGenericConstants.INTEGER_MEASURE_TYPE),
    JSON(MeasuresGenericConstants.JSON_MEASURE_TYPE),
    MAP(MeasuresGenericConstants.MAP_MEASURE_TYPE),
    INDEXES(MeasuresGenericConstants.INDEXES_MEASURE_TYPE);

    /**
     * The value is set once in the constructor, and nothing in this enum changes it afterwards.
     */
    private String value;

    private MeasureDataType(final String pValue) {
        value = pValue;
    }

    @CoverageIgnore(reason = "trivial")
    public String getMeasureDataType() {
        return value;
    }

    /**
     * This is an exact, case-sensitive match against the stored text, and a null argument returns
     * false instead of throwing.
     */
    public boolean equalsMeasureDataType(final String pValue) {
        return value.equals(pValue);
    }

    public static MeasureDataType getMeasureDataTypeFromString(final String pValue) {
        final MeasureDataType result;

        switch (pValue) {
            case MeasuresGenericConstants.BOOLEAN_MEASURE_TYPE:
                result = BOOLEAN;
                break;

            case MeasuresGenericConstants.INTEGER_MEASURE_TYPE:
                result = INTEGER;
                break;

            case MeasuresGenericConstants.JSON_MEASURE_TYPE:
                result = JSON;
                break;

            case MeasuresGenericConstants.MAP_MEASURE_TYPE:
                result = MAP;
                break;

            case MeasuresGenericConstants.INDEXES_MEASURE_TYPE:
                result = INDEXES;
                break;

            // DOUBLE shares the default branch, so "DOUBLE", "double" and any unlisted text all
            // give DOUBLE. A null input throws NullPointerException at the switch.
            case MeasuresGenericConstants.DOUBLE_MEASURE_TYPE:
            default:
                result = DOUBLE;
                break;
        }
        return result;
    }
}
