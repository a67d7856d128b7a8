/*
 * Two item kinds, each carrying the integer it exposes through EnumWithIntValue: PRODUCT is 0,
 * CHANNEL is 1.
 */
package com.welvera.easy.localization.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum LocalizationItemTypesEnum implements EnumWithIntValue{
    PRODUCT(0),CHANNEL(1);
    
    private int intValue;
    
    private LocalizationItemTypesEnum(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public int getIntValue() {
        return intValue;
    }
    

}
