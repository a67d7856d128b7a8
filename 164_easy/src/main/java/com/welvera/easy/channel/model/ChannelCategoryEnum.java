/*
 * Channel categories, each tied to a fixed integer code (OTHER is 0, LIGHT is 1) read through
 * getIntValue.
 */
package com.welvera.easy.channel.model;

public enum ChannelCategoryEnum {

    OTHER(0), LIGHT(1);

    /**
     * local intValue
     */
    private int intValue;

    /**
     * Constructor, set the intValue
     */
    private ChannelCategoryEnum(final int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

}
