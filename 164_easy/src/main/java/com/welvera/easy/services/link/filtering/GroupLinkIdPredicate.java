/*
 * Accepts group links whose id is in a private copy of the given list, so later edits to the
 * caller's list are ignored.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.GroupLink;

import java.util.ArrayList;
import java.util.List;

public class GroupLinkIdPredicate implements Predicate<GroupLink> {

    private List<Long> ids;

    public GroupLinkIdPredicate(List<Long> ids) {
        this.ids = new ArrayList<>(ids);
    }

    @Override
    public boolean apply(GroupLink input) {
        return ids.contains(input.getId());
    }

}
