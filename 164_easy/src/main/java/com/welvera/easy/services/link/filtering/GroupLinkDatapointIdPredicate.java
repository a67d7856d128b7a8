/*
 * Accepts a group link when any of its links has the given datapoint id among the values of
 * getAllDatapoints.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;

public class GroupLinkDatapointIdPredicate implements Predicate<GroupLink> {

    private Long id;

    public GroupLinkDatapointIdPredicate(Long id) {
        this.id = id;
    }

    @Override
    public boolean apply(GroupLink groupLink) {

        for (Link link : groupLink.getLinks()) {
            // Only the map's values are compared; a match on any one link ends the scan.
            if (link.getAllDatapoints().containsValue(id)) {
                return true;
            }
        }

        return false;
    }

}
