/*
 * Accepts a group link whose input channel ids contain the transmitter id; unlike
 * GroupLinkChannelIdPredicate, it never checks output channels.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.GroupLink;

public class GroupLinkTransmitterIdPredicate implements Predicate<GroupLink>{
    
    private Long transmitterId;

    public GroupLinkTransmitterIdPredicate(Long transmitterId) {
        this.transmitterId=transmitterId;
    }

    @Override
    public boolean apply(GroupLink input) {
        return input.getInputChannelIds().contains(transmitterId);
    }

}
