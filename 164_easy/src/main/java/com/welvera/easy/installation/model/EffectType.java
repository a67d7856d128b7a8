package com.welvera.easy.installation.model;

/**
 * Defines the effect type of the router FB.
 *
 */
public enum EffectType {

    /**
     * The router FB transmits only to physical devices.
     */
    PHYSICAL(0),
    /**
     * The router FB transmits only to simulated devices.
     */
    VISUAL(1);

    /**
     * The explicit numbers stay fixed even if the constants are reordered, unlike ordinal().
     */
    private int intValue;

    private EffectType(final int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
