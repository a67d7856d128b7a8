/*
 * Enumerates energy kinds, each with its text from MeasuresGenericConstants, and converts text
 * back to a constant; unknown text maps to ELECTRICITY.
 */
package com.welvera.domovea.measures.enums;

import com.welvera.domovea.measures.constants.MeasuresGenericConstants;

public enum EnergyType {
    ELECTRICITY(MeasuresGenericConstants.ELECTRICITY_ENERGY_TYPE), 
    WATER(MeasuresGenericConstants.WATER_ENERGY_TYPE),
    GAS(MeasuresGenericConstants.GAS_ENERGY_TYPE);

    private final String value;

    private EnergyType(final String pValue) {
        value = pValue;
    }

    public String getEnergyType() {
        return value;
    }

    public boolean equalsMode(final String pValue) {
        return value.equals(pValue);
    }

    /**
     * Compares the two constants by their stored text. A null argument throws NullPointerException
     * from getEnergyType.
     */
    public boolean equalsMode(final EnergyType pValue) {
        return value.equals(pValue.getEnergyType());
    }

    public static EnergyType getTypeFromString(final String pValue) {
        final EnergyType result;

        switch (pValue) {
            case MeasuresGenericConstants.ELECTRICITY_ENERGY_TYPE:
                result = ELECTRICITY;
                break;

            case MeasuresGenericConstants.WATER_ENERGY_TYPE:
                result = WATER;
                break;

            case MeasuresGenericConstants.GAS_ENERGY_TYPE:
                result = GAS;
                break;

            // Any unmatched text, such as lowercase "gas", yields ELECTRICITY. A null input throws
            // NullPointerException at the switch.
            default:
                result = ELECTRICITY;
                break;
        }
        return result;
    }
}
