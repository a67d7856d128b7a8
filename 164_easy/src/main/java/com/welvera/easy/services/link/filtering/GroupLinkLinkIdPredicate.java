/*
 * Accepts a group link that contains a link with the given id, stopping at the first match.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;

import java.util.Collection;

public class GroupLinkLinkIdPredicate implements Predicate<GroupLink> {

    private Long linkId;

    public GroupLinkLinkIdPredicate(Long linkId) {
        this.linkId = linkId;
    }

    @Override
    public boolean apply(GroupLink groupLink) {

        Collection<Link> links = groupLink.getLinks();
        for (Link link : links) {
            // Each link id must be non-null; a null filter id then matches nothing.
            if (link.getId().equals(linkId)) {
                return true;
            }
        }

        return false;
    }

}
