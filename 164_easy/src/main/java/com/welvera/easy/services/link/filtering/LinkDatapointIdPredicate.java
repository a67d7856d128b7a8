/*
 * Accepts a link whose input or output channel-datapoint map holds the datapoint id as a value; a
 * null link is rejected rather than throwing.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.Link;

public class LinkDatapointIdPredicate implements Predicate<Link> {

    private Long datapointId;

    public LinkDatapointIdPredicate(Long id) {
        this.datapointId = id;
    }

    @Override
    public boolean apply(Link link) {

        if (link == null) {
            return false;
        }

        // Inputs are checked first; a match on either side is enough.
        if (link.getInputsChannelDatapoint().values().contains(datapointId)) {
            return true;
        }

        if (link.getOutputsChannelDatapoint().values().contains(datapointId)) {
            return true;
        }

        return false;
    }

}
