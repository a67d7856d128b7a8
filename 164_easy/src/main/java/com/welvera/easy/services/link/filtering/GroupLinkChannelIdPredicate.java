/*
 * Guava predicate that accepts a group link when any of the given channel ids is among its input
 * or output channel ids; an empty id list matches nothing.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.GroupLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupLinkChannelIdPredicate implements Predicate<GroupLink> {

    private List<Long> ids;

    public GroupLinkChannelIdPredicate(List<Long> ids) {
        // Copied so later changes to the caller's list have no effect; a null list throws.
        this.ids = new ArrayList<>(ids);
    }

    @Override
    public boolean apply(GroupLink groupLink) {

        Set<Long> inputOutputChannelIds = new HashSet<>();
        inputOutputChannelIds.addAll(groupLink.getInputChannelIds());
        inputOutputChannelIds.addAll(groupLink.getOutputChannelIds());

        for (Long channelIdToTest : ids) {
            if (inputOutputChannelIds.contains(channelIdToTest)) {
                return true;
            }
        }
        return false;
    }

}
