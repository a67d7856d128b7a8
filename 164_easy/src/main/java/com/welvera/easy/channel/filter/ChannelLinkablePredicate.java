/*
 * Keeps channels whose linkability, as computed in apply, equals the requested value.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.MappableChannel;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

public class ChannelLinkablePredicate<T extends MappableChannel> implements Predicate<T> {

    /**
     * Liaison canal <> channel.
     * 
     */
    private boolean isLinkableChannel;

    public ChannelLinkablePredicate(boolean isLinkableChannel) {
        this.isLinkableChannel = isLinkableChannel;
    }

    @Override
    public boolean apply(MappableChannel input) {
        // A channel is linkable when it is not a device, or when it is a device with at least one
        // datapoint. A device with an empty list is therefore not linkable, and passes only when
        // isLinkableChannel is false.
        return isLinkableChannel == (!input.isDevice()
                || !CollectionUtils.isNullOrEmpty(((Channel) input).getDatapointList()));
    }
}
