package com.welvera.easy.product.model;

/**
 * Health status
 */
public enum Health {

    /** KO */
    BAD(0),

    /** OK */
    GOOD(1),

    /** Overheating */
    OVERHEATING(1);

    /** intValue */
    private int intValue;

    /**
     * Constructor
     * 
     * @param intValue
     */
    Health(int intValue) {
        // GOOD and OVERHEATING share the int value 1, so the int alone cannot tell them apart.
        this.intValue = intValue;
    }

    /**
     * Get the intValue
     * 
     * @return the intValue
     */
    public int getIntValue() {
        return this.intValue;
    }

}
