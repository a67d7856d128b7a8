package com.welvera.easy.product.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

/**
 * Media type enumeration
 */
public enum MediaType implements EnumWithIntValue {

    /** RF media */
    RF(1),

    /** TP media */
    TP(0);

    /** intValue */
    private int intValue;

    /**
     * private constructor
     * 
     * @param intValue
     */
    MediaType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * @return the intValue
     */
    @Override
    public int getIntValue() {
        // RF maps to 1 and TP to 0.
        return this.intValue;
    }

    /** enumArray helper. */
    private static final MediaType[] enumValueArray = MediaType.values();

    /**
     * Return This enum matching the intValue.
     * 
     * @param intValue
     * @return This enum matching the intValue, TP if none matches
     */
    public static MediaType getEnum(int intValue) {
        // The first constant with a matching int is returned; any unknown value, such as 7, yields
        // TP.
        for (MediaType mediaTypeEnum : enumValueArray) {
            if (mediaTypeEnum.getIntValue() == intValue) {
                return mediaTypeEnum;
            }
        }
        return TP;
    }

}
