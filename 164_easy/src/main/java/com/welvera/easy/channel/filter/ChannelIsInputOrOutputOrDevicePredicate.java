/*
 * Keeps channels according to whether they are flagged as input, as output or as device, compared
 * with the requested value.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.MappableChannel;

public class ChannelIsInputOrOutputOrDevicePredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Canal isInputOrOutputOrDevice ou non.
     * 
     */
    private boolean isInputOrOutputOrDevice;

    public ChannelIsInputOrOutputOrDevicePredicate(boolean isInputOrOutputOrDevice) {
        this.isInputOrOutputOrDevice = isInputOrOutputOrDevice;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // Boolean.TRUE.equals treats a null flag as false; for example, input null, output true
        // and device null gives true, so the channel passes when the requested value is true.
        return isInputOrOutputOrDevice == (Boolean.TRUE.equals(((Channel) input).isInput())
                || Boolean.TRUE.equals(((Channel) input).isOutput()) || Boolean.TRUE.equals(((Channel) input).isDevice()));
    }
}
