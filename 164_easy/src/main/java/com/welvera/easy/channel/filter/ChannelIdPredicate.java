/*
 * Keeps channels whose identifier is contained in the wanted collection.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

import java.util.Collection;

public class ChannelIdPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Id(s) de channel souhaitée(s).
     * 
     */
    private Collection<Long> ids;

    public ChannelIdPredicate(Collection<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // contains uses equals, so ids match by value; an empty collection matches no channel.
        return ids.contains(input.getId());
    }
}
