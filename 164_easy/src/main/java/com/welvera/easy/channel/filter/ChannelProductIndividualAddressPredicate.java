/*
 * Keeps channels whose product sits at the given individual address.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.MappableChannel;

public class ChannelProductIndividualAddressPredicate<T extends MappableChannel> implements Predicate<T> {
    /**
     * Compared with the raw integer returned by IndividualAddress.getAddress().
     */
    private int productIndividualAddress;

    public ChannelProductIndividualAddressPredicate(int productIndividualAddress) {
        this.productIndividualAddress = productIndividualAddress;
    }

    @Override
    public boolean apply(MappableChannel input) {
        IndividualAddress productAddress = input.getProductIndividualAddress();
        // A channel with no product address never matches; otherwise the two int values are
        // compared directly.
        return productAddress != null && productAddress.getAddress() == productIndividualAddress;
    }

}
