package com.welvera.easy.installation.model;

/**
 * Defines the localization type of the media action.
 *
 */
public enum LocalizationType {

    /**
     * The media action transmits only to the addressed product.
     */
    PRODUCT(0),
    /**
     * The media action transmits only to the addressed channel.
     */
    CHANNEL(1),
    /**
     * The media action transmits only to the addressed link.
     */
    LINK(2);

    /**
     * The explicit values 0 to 2 are independent of ordinal(), so reordering the constants does
     * not change them.
     */
    private int intValue;

    private LocalizationType(final int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
