/*
 * Tells whether a cached entity's insertion date falls inside a date range. Both ends are
 * inclusive.
 */
package com.hg.osgi.fwk.services.caching.filtering;

import com.google.common.base.Predicate;
import com.hg.osgi.fwk.services.caching.CachedMappableEntity;

import org.joda.time.DateTime;

public class CachedEntityDatePredicate implements Predicate<CachedMappableEntity> {
    private final DateTime beforeDate;
    private final DateTime afterDate;

    public CachedEntityDatePredicate(DateTime start, DateTime end) {
        this.beforeDate = start;
        this.afterDate = end;
    }

    @Override
    public boolean apply(CachedMappableEntity input) {
        // An entity inserted exactly at beforeDate or afterDate passes, because neither isBefore
        // nor isAfter holds for an equal instant.
        return !(input.getInsertionDate().isBefore(beforeDate) || input.getInsertionDate().isAfter(afterDate));
    }
}
