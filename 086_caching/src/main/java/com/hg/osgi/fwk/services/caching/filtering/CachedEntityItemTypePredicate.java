/*
 * Matches cached entities whose item type equals the configured type string.
 */
package com.hg.osgi.fwk.services.caching.filtering;

import com.google.common.base.Predicate;
import com.hg.osgi.fwk.services.caching.CachedMappableEntity;

public class CachedEntityItemTypePredicate implements Predicate<CachedMappableEntity> {

    private String type;

    public CachedEntityItemTypePredicate(String type) {
        super();
        this.type = type;
    }

    @Override
    public boolean apply(CachedMappableEntity input) {
        // Calling equals on the configured type means an entity with a null item type simply fails
        // the match, and the comparison is case-sensitive.
        return type.equals(input.getItemType());
    }
}
