/*
 * Distinguishes consumption subscriptions from production ones and converts their texts from
 * MeasuresGenericConstants back to constants.
 */
package com.welvera.domovea.measures.enums;

import com.welvera.domovea.measures.constants.MeasuresGenericConstants;

public enum SubscriptionType {
    CONSUMPTION(MeasuresGenericConstants.CONSUMPTION_SUBSCRIPTION_TYPE),
    PRODUCTION(MeasuresGenericConstants.PRODUCTION_SUBSCRIPTION_TYPE);

    private String value;

    private SubscriptionType(final String pValue) {
        value = pValue;
    }
    
    public String getSubscriptionType() {
        return value;
    }
    
    /**
     * The comparison is case sensitive and returns false for null.
     */
    public boolean equalsMode(final String pValue) {
        return value.equals(pValue);
    }
    
    public static SubscriptionType getTypeFromString(final String pValue) {
        final SubscriptionType result;

        switch (pValue) {
            case MeasuresGenericConstants.CONSUMPTION_SUBSCRIPTION_TYPE:
                result = CONSUMPTION;
                break;

            case MeasuresGenericConstants.PRODUCTION_SUBSCRIPTION_TYPE:
                result = PRODUCTION;
                break;

            // Unmatched text, such as lowercase "production", falls back to CONSUMPTION, the same
            // as an explicit CONSUMPTION text. A null input throws NullPointerException at the
            // switch.
            default:
                result = CONSUMPTION;
                break;
        }
        return result;
    }
}
