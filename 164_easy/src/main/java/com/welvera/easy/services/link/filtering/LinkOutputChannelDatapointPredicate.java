/*
 * Accepts a link whose output channel-datapoint map holds the id as a value; inputs are ignored
 * and, unlike LinkDatapointIdPredicate, a null link is not checked.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.Link;

public class LinkOutputChannelDatapointPredicate implements Predicate<Link> {

    private Long outputChannelInputDatapointId;

    public LinkOutputChannelDatapointPredicate(Long id) {
        this.outputChannelInputDatapointId = id;
    }

    @Override
    public boolean apply(Link link) {
        return link.getOutputsChannelDatapoint().values().contains(this.outputChannelInputDatapointId);
    }

}
