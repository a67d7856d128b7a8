/*
 * Despite its name, returns true for channels that are not instances of the given class.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

public class ChannelInstancePredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Class souhaitée.
     * 
     */
    private Class<?> clazz;

    public ChannelInstancePredicate(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public boolean apply(MappableChannel channel) {
        // The negation means a filter using this predicate drops instances of clazz, and of its
        // subclasses, and keeps all other channels.
        return !clazz.isInstance(channel);
    }
}
