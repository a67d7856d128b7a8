/*
 * Lists the product run states. Each state exposes a fixed integer code from 0 to 5 through
 * EnumWithIntValue, so it can be stored or sent as a number.
 */
package com.welvera.easy.product.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

/**
 * Enumeration of the product states
 */
public enum ProductRunState implements EnumWithIntValue {

    HALTED(0),
    RUNNING(1),
    READY(2),
    TERMINATED(3),
    STARTING(4),
    SHUTTING_DOWN(5);

    private int intValue;

    private ProductRunState(int value) {
        intValue = value;
    }

    @Override
    public int getIntValue() {
        return intValue;
    }
}
