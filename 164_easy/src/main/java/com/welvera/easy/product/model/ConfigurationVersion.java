/*
 * Enumerates EQUAL, INFERIOR and SUPERIOR, each paired with a fixed integer code from 0 to 2 that
 * getIntValue returns.
 */
package com.welvera.easy.product.model;

public enum ConfigurationVersion {
    EQUAL(0), INFERIOR(1), SUPERIOR(2);

    private int intValue;

    private ConfigurationVersion(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
