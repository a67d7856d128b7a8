/*
 * Names the address ranges and the media each belongs to; getRangeFromMediaType maps a media back
 * to a range, returning null for null or unmatched media.
 */
package com.welvera.easy.address.model;

import com.welvera.easy.product.model.MediaType;

/**
 * <b> This class provide various media IA range </b>
 *
 */
public enum IndividualAddressRange {
    
    // list of values
    TP(MediaType.TP),
    RF(MediaType.RF),
    /**
     * RF_TEMP shares MediaType.RF with RF, so a media value alone cannot tell these two ranges
     * apart.
     */
    RF_TEMP(MediaType.RF);

    private final MediaType value;

    public MediaType getValue() {
        return this.value;
    }

    public static IndividualAddressRange getRangeFromMediaType(MediaType media) {
        IndividualAddressRange range = null;
        if(media == null) {
            return null;
        }
        // RF media always resolves to RF, never to RF_TEMP.
        switch (media) {
            case RF :
                range = RF;
                break;
            case TP :
                range = TP;
                break;
            default : break;
        }
        return range;
    }

    IndividualAddressRange(MediaType media){
        this.value = media;
    }
 
}
