package com.welvera.easy.product.model;

/**
 * Product status on the bus
 */
public enum ProductStatusOnBus {

    /**
     * Order-based values such as ordinal() change if constants are reordered.
     */
    MATCHED, UNMATCHED, NOT_RESPONDING;

}
