/*
 * Keeps channels whose catalog reference equals the one given at construction.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.MappableChannel;

public class ChannelCatalogRefPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Catalgoue reference souhaitée.
     * 
     */
    private ChannelCatalogReference catalogRef;

    public ChannelCatalogRefPredicate(ChannelCatalogReference catalogRef) {
        this.catalogRef = catalogRef;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // equals is called on the stored reference, so it must be non-null; a channel without a
        // reference simply fails the test.
        return catalogRef.equals(input.getChannelCatalogReference());
    }
}
