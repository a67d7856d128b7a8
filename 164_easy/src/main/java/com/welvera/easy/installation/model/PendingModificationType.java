package com.welvera.easy.installation.model;

/**
 * Describes the possible types of a pending modification.
 */
public enum PendingModificationType {

    /**
     * Modification initiated from DM channel.
     * Associated with a product.
     */
    PRODUCT(0),
    /**
     * Modification initiated from a non DM channel.
     * Associated with a channel.
     */
    CHANNEL(1);

    /**
     * The explicit values are 0 for a product and 1 for a channel, and are kept apart from the
     * enum ordinals.
     */
    private int intValue;

    private PendingModificationType(final int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
