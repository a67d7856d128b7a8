/*
 * Keeps channels whose generic flag equals the requested value.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.MappableChannel;

public class ChannelIsGenericPredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Canal générique ou non.
     * 
     */
    private boolean isGeneric;

    public ChannelIsGenericPredicate(boolean isGeneric) {
        this.isGeneric = isGeneric;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // The cast requires every tested object to be a Channel; any other MappableChannel throws
        // ClassCastException here.
        return isGeneric == ((Channel) input).isGenericChannel();
    }
}
