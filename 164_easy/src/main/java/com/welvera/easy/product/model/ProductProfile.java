package com.welvera.easy.product.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

/**
 * Enumeration of the product profile
 */
public enum ProductProfile implements EnumWithIntValue {

    SEC(0), FEC(1);

    private int intValue;

    private ProductProfile(int value) {
        intValue = value;
    }

    @Override
    public int getIntValue() {
        return intValue;
    }

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final ProductProfile [] enumValueArray = ProductProfile.values();
    
    /**
     * Return the enum of ProductProfile corresponding to the intValue
     * @param intValue
     * @return ProductProfile or null
     */
    public static ProductProfile getEnum(final int intValue) {
        for ( ProductProfile productProfileEnum : enumValueArray) {
            if( productProfileEnum.getIntValue() == intValue ) {
                return productProfileEnum;
            }
        }
        return null;
    }
    
    /**
     * return the enum corresponding to the name passed
     * @param name
     * @return ProductProfile or null 
     */
    public static ProductProfile getEnum(final String name) {
        for ( ProductProfile productProfileEnum : enumValueArray) {
            if( productProfileEnum.name().equals(name)) {
                return productProfileEnum;
            }
        }
        return null;
    }
}
