/*
 * Lists the product kinds, each carrying a fixed integer code from 0 to 2.
 */
package com.welvera.easy.product.model;

/**
 * Enumeration of the product kind
 */
public enum ProductKind {
    IN_ROOM(0), MODULAR(1), OUTDOOR(2);

    private int intValue;

    private ProductKind(int value) {
        intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }
}
