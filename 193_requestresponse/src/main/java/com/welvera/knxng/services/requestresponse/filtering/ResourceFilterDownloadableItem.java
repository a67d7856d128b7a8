/*
 * Filters downloadable items by turning a key-value filter map into Guava predicates and handing
 * them to AbstractResourceFilter. Each recognised key ("state", "id", "contains_request") maps to
 * one predicate type, but only when its value has the expected Java type. Values of the wrong type
 * and unknown keys are logged and skipped rather than causing a failure. A null filter map returns
 * the input collection unchanged.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterDownloadableItem extends AbstractResourceFilter<DownloadableItem> {
    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Override
    public Collection<DownloadableItem> filter(Collection<DownloadableItem> groupLinks, Map<String, Object> filter) {
        // A null filter skips predicate building entirely and returns the very collection instance
        // that was passed in.
        if (filter == null) {
            return groupLinks;
        }

        //Calcul des predicates selon les différent filtres
        List<Predicate<DownloadableItem>> predicates = getPredicates(filter);

        return super.filter(groupLinks, predicates);
    }


    /**
     * Builds at most one predicate per entry, in the map's iteration order. For example, {"state":
     * 2, "foo": x} yields a single state predicate plus a debug log line for "foo".
     */
    private List<Predicate<DownloadableItem>> getPredicates(Map<String, Object> filter) {
        List<Predicate<DownloadableItem>> predicates = new ArrayList<>();

        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {

                case "state":
                    addStatePredicate(predicates, value);
                    break;
                case "id":
                    addIdPredicate(predicates, value);
                    break;
                case "contains_request":
                    addContainsRequestPredicate(predicates, value);
                    break;
                default:
                    logger.debug("No predicate found for {0} in ResourceFilterDownloadableItem", entry.getKey());
            }
        }
        return predicates;
    }

    private void addStatePredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Only a boxed Integer is accepted, so a state given as a Long or a String is ignored with
        // a warning.
        if (value instanceof Integer) {
            predicates.add(new DownloadableItemStatePredicate((Integer) value));
        } else {
            logger.warn("The filter is not a Integer, this filter is ignored.");
        }
    }


    private void addIdPredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Generic element types cannot be checked at runtime, so any List is accepted and cast
        // unchecked to List<Long>.
        if (value instanceof List) {
            predicates.add(new DownloadableItemIdPredicate((List<Long>) value));
        } else {
            logger.warn("The filter is not a list of long, this filter is ignored.");
        }
    }

    private void addContainsRequestPredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // The value must be the Request object itself, which is then looked up in each item's
        // pending requests.
        if (value instanceof Request) {
            predicates.add(new DownloadableItemContainsRequestPredicate((Request) value));
        } else {
            logger.warn("The filter is not a Request, this filter is ignored.");
        }
    }

}
