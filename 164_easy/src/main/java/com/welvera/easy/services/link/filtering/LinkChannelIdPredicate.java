/*
 * Accepts a link when any given channel id is a key of its inputs or outputs channel-datapoint
 * map, treating those keys as channel ids.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LinkChannelIdPredicate implements Predicate<Link> {

    private Collection<Long> ids;

    public LinkChannelIdPredicate(Collection<Long> ids) {
        // Copied into a list so later changes to the caller's collection are ignored; a null
        // collection throws.
        this.ids = new ArrayList<>(ids);
    }

    @Override
    public boolean apply(Link link) {

        Set<Long> inputOutputChannelIds = new HashSet<>();
        inputOutputChannelIds.addAll(link.getInputsChannelDatapoint().keySet());
        inputOutputChannelIds.addAll(link.getOutputsChannelDatapoint().keySet());

        for (Long channelIdToTest : ids) {
            if (inputOutputChannelIds.contains(channelIdToTest)) {
                return true;
            }
        }
        return false;
    }

}
