/*
 * Keeps channels whose index is one of the listed indexes.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

import java.util.List;

public class ChannelIndexPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * l'index du channel.
     * 
     */
    private List<Integer> indexes;

    public ChannelIndexPredicate(List<Integer> indexes) {
        this.indexes = indexes;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // Matching goes through List.contains, so an empty list rejects every channel.
        return indexes.contains(input.getIndex());
    }
}
