/*
 * Narrows a collection of cached entities using a map of criteria. getPredicates turns the
 * recognised keys (item type, id list, date range) into predicates, and the inherited filter
 * applies them. If an OLDEST or NEWEST flag is set, the result is then reduced to the single
 * entity with the earliest or latest insertion date. Keys that match no recognised constant
 * produce no predicate and are ignored.
 */
package com.hg.osgi.fwk.services.caching.filtering;

import com.google.common.base.Predicate;
import com.hg.osgi.fwk.services.caching.CachedMappableEntity;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterCachedMappableEntity extends AbstractResourceFilter<CachedMappableEntity> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public Collection<CachedMappableEntity> filter(Collection<CachedMappableEntity> cachedEntities, Map<String, Object> filter) {
        // With no filter map, the input collection itself is returned, not a copy.
        if (filter == null) {
            return cachedEntities;
        }

        List<Predicate<CachedMappableEntity>> predicates = getPredicates(filter);
        Collection<CachedMappableEntity> filteredEntities = super.filter(cachedEntities, predicates);

        // OLDEST is tested first, so when both flags are true only the oldest entity is returned.
        // An empty filtered result skips both branches and is returned as it is.
        if (isFilterAge(filteredEntities.isEmpty(), filter, CachingFilteringConstants.OLDEST.toString())) {
            CachedMappableEntity oldest = getAgedEntity(filteredEntities, CachingFilteringConstants.OLDEST.toString());
            // Arrays.asList gives a fixed-size list holding the single chosen entity.
            return Arrays.asList(oldest);
        } else if (isFilterAge(filteredEntities.isEmpty(), filter, CachingFilteringConstants.NEWEST.toString())) {
            CachedMappableEntity newest = getAgedEntity(filteredEntities, CachingFilteringConstants.NEWEST.toString());
            return Arrays.asList(newest);
        }

        return filteredEntities;
    }

    /**
     * True only when there are entities and the flag key maps to Boolean.TRUE. An absent key
     * counts as false, and a non-Boolean value makes the cast throw ClassCastException.
     */
    private boolean isFilterAge(boolean isEntitiesEmpty, Map<String, Object> filter, String age) {
        Boolean getAge = (Boolean) filter.get(age);
        return !isEntitiesEmpty && getAge != null && getAge;
    }

    /**
     * Single linear scan that keeps the current best entity. Comparisons are strict, so ties keep
     * the first one met: with dates 10:00, 09:00 and 09:00 under OLDEST, the first 09:00 entity
     * wins. If aged matches neither constant, the first element is returned.
     */
    private CachedMappableEntity getAgedEntity(Collection<CachedMappableEntity> filteredEntities, String aged) {
        CachedMappableEntity chosenEntity = null;

        for (CachedMappableEntity entity : filteredEntities) {
            if (chosenEntity == null) {
                chosenEntity = entity;
            } else if (CachingFilteringConstants.OLDEST.toString().equals(aged) && chosenEntity.getInsertionDate().isAfter(entity.getInsertionDate())) {
                chosenEntity = entity;
            } else if (CachingFilteringConstants.NEWEST.toString().equals(aged) && chosenEntity.getInsertionDate().isBefore(entity.getInsertionDate())) {
                chosenEntity = entity;
            }
        }
        return chosenEntity;
    }

    @SuppressWarnings("unchecked")
    private List<Predicate<CachedMappableEntity>> getPredicates(Map<String, Object> filter) {
        DateTime start, end;
        List<Predicate<CachedMappableEntity>> predicates = new ArrayList<Predicate<CachedMappableEntity>>();

        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey().equals(CachingFilteringConstants.CACHING_ITEM_TYPE.toString())) {
                if (value instanceof String) {
                    predicates.add(new CachedEntityItemTypePredicate((String) value));
                } else {
                    logger.info("the filter is not a String, this filter is ignored.");
                }
            }
            if (entry.getKey().equals(CachingFilteringConstants.CACHING_ID.toString())) {
                if (value instanceof List<?>) {
                    // The cast does not check the list's elements. Since contains uses equals,
                    // elements that are not Long never match.
                    predicates.add(new CachedEntityIdPredicate((List<Long>) value));
                } else {
                    logger.info("the filter is not a list of long, this filter is ignored.");
                }
            }

            if (entry.getKey().equals(CachingFilteringConstants.CACHING_DATE.toString())) {
                if (value instanceof List<?>) {
                    // The date value needs at least two String elements, start then end, each
                    // parsed by the Joda DateTime constructor. Any further elements are ignored.
                    String dateStartStr = (String) ((List<?>) value).get(0);
                    String dateEndStr = (String) ((List<?>) value).get(1);
                    start = new DateTime(dateStartStr);
                    end = new DateTime(dateEndStr);
                    predicates.add(new CachedEntityDatePredicate(start, end));
                } else {
                    logger.info("the filter is not a list of long, this filter is ignored.");
                }
            }
        }
        return predicates;
    }
}
