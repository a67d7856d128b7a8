/*
 * Keeps channels whose device flag equals the flag given at construction.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.MappableChannel;

public class ChannelIsDevicePredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Canal de type device ou non.
     * 
     */
    private boolean isDevice;

    public ChannelIsDevicePredicate(boolean isDevice) {
        this.isDevice = isDevice;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // Passing true selects device channels, and passing false selects every non-device
        // channel.
        return isDevice == input.isDevice();
    }
}
