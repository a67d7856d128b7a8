/*
 * Keeps channels whose product identifier appears in the wanted list.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

import java.util.List;

public class ChannelProductIdPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * 
     * Identifiants de produit souhaités.
     * 
     */
    private List<Long> ids;

    public ChannelProductIdPredicate(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // List.contains compares by equals, so an empty list matches no channel.
        return ids.contains(input.getProductId());
    }
}
