/*
 * Matches a cached entity when its entity id is among a given list of ids.
 */
package com.hg.osgi.fwk.services.caching.filtering;

import com.google.common.base.Predicate;
import com.hg.osgi.fwk.services.caching.CachedMappableEntity;

import java.util.List;

public class CachedEntityIdPredicate implements Predicate<CachedMappableEntity> {
    private List<Long> ids;

    public CachedEntityIdPredicate(List<Long> ids) {
        super();
        this.ids = ids;
    }

    @Override
    public boolean apply(CachedMappableEntity input) {
        // The id is turned into a Long so that contains, which uses equals, can match it against
        // the Long elements of the list.
        return ids.contains(Long.valueOf(input.getEntityId()));
    }

}
