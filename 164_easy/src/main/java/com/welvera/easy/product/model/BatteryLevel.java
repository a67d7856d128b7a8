package com.welvera.easy.product.model;

/**
 * Battery level status
 */
public enum BatteryLevel {

    /** KO */
    LOW(0),

    /** OK */
    GOOD(1);

    /** intValue */
    private int intValue;

    /**
     * Constructor
     * 
     * @param intValue
     */
    BatteryLevel(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Get the intValue
     * 
     * @return the intValue
     */
    public int getIntValue() {
        // The value is fixed per constant; LOW maps to 0 and GOOD to 1.
        return this.intValue;
    }

}
