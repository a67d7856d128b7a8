package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.Link;

/**
 * Return true if the link contains the inputChannelDatapointId passed in argument
 *
 */
public class LinkInputChannelDatapointPredicate implements Predicate<Link>{

    private Long inputChannelDatapointId;
    
    public LinkInputChannelDatapointPredicate(Long id) {
        this.inputChannelDatapointId=id;
    }

    /**
     * Only the values (datapoint ids) of the input map are checked, not the channel keys.
     */
    @Override
    public boolean apply(Link link) {
        return link.getInputsChannelDatapoint().values().contains(inputChannelDatapointId);
    }

}
