/*
 * Keeps channels whose catalog reference, converted to a string, appears in the wanted list.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

import java.util.List;

public class ChannelCatalogReferencePredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Catalgoue reference souhaitée.
     * 
     */
    private List<String> references;

    public ChannelCatalogReferencePredicate(List<String> references) {
        this.references = references;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // toString() is called on the channel's reference, so every tested channel must have one;
        // the match is an exact string equality through List.contains.
        return references.contains(input.getChannelCatalogReference().toString());
    }

}
