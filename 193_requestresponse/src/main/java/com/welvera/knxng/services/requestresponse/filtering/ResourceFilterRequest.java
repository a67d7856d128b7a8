/*
 * Filters requests by turning a key-value filter map into Guava predicates and passing them to
 * AbstractResourceFilter. For each key, getPredicates calls a helper that checks the value's
 * runtime type before adding the matching predicate. The supported values are id lists, an
 * excluded MessageState, request types, and Long ids for the product, product-and-linked and
 * channel group checks. Values of the wrong type and unsupported keys are logged and dropped, so a
 * bad entry adds no predicate instead of throwing. Unlike the downloadable-item filter, a null map
 * still reaches the superclass, with an empty predicate list.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterRequest extends AbstractResourceFilter<Request> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A null filter goes through getPredicates, which returns an empty list, so the superclass
     * always receives a non-null predicate list.
     */
    @Override
    public Collection<Request> filter(Collection<Request> requests, Map<String, Object> filter) {
        //Calcul des predicates selon les différent filtres
        List<Predicate<Request>> predicates = getPredicates(filter);

        return super.filter(requests, predicates);
    }

    /**
     * Each recognised entry adds one predicate, and unknown keys are logged at info level. For
     * example, {"requestTypes": ["A"], "stateIsNot": someMessageState} yields a types predicate
     * and a state-exclusion predicate.
     */
    private List<Predicate<Request>> getPredicates(Map<String, Object> filter) {
        List<Predicate<Request>> predicates = new ArrayList<>();
        if (filter != null) {
            for (Map.Entry<String, Object> filterItem : filter.entrySet()) {
                Object value = filterItem.getValue();
                switch (filterItem.getKey()) {
                    case "id":
                        addRequestIdPredicate(predicates, value);
                        break;
                    case "stateIsNot":
                        addRequestStateIsNot(predicates, value);
                        break;
                    case "requestTypes":
                        addRequestTypesPredicate(predicates, value);
                        break;
                    case "group_contains_product_only":
                        addRequestGroupContainsProductPredicate(predicates, value);
                        break;
                    case "group_contains_product_and_linked":
                        addRequestGroupContainsProductLinkedPredicate(predicates, value);
                        break;
                    case "group_contains_channel":
                        addRequestGroupContainsChannelPredicate(predicates, value);
                        break;
                    default:
                        logger.info("Tried to filter using a {0}, but this is not supported in ResourceFilterRequest", filterItem.getKey());
                }
            }
        }

        return predicates;
    }
    
    private void addRequestTypesPredicate(List<Predicate<Request>> predicates, Object value) {
        // Any Collection is accepted and its elements are assumed to be strings, and
        // RequestTypesPredicate copies it.
        if (value instanceof Collection) {
            predicates.add(new RequestTypesPredicate((Collection<String>) value));
        } else {
            logger.error("the filter on types is not a list of string, this filter is ignored.");
        }
    }

    private void addRequestStateIsNot(List<Predicate<Request>> predicates, Object value) {
        // Only a MessageState instance is accepted, so a state given in any other form is dropped
        // with an error log.
        if (value instanceof MessageState) {
            predicates.add(new StateIsNotPredicate((MessageState) value));
        } else {
            logger.error("the filter is not a string, this filter is ignored.");
        }
    }

    /**
     * The cast to List<Long> is unchecked, so the elements are not verified to be Long ids before
     * RequestIdPredicate copies them.
     */
    @SuppressWarnings("unchecked")
    private void addRequestIdPredicate(List<Predicate<Request>> predicates, Object value) {
        if (value instanceof List) {
            predicates.add(new RequestIdPredicate((List<Long>) value));
        } else {
            logger.error("the filter is not a list of long, this filter is ignored.");
        }
    }

    /**
     * Shared guard for the three group predicates. Only a boxed Long passes, so an Integer id such
     * as 5 is ignored with an info log rather than widened.
     */
    private boolean checkLongValue(Object value) {
        boolean isLong = value instanceof Long;
        if (!isLong) {
            logger.info("the filter is not a long, this filter is ignored.");
        }
        return isLong;
    }

    private void addRequestGroupContainsProductPredicate(List<Predicate<Request>> predicates, Object value) {
        if (checkLongValue(value)) {
            predicates.add(new RequestGroupContainsProductPredicate((Long) value));
        }
    }

    private void addRequestGroupContainsProductLinkedPredicate(List<Predicate<Request>> predicates, Object value) {
        if (checkLongValue(value)) {
            predicates.add(new RequestGroupContainsProductLinkedPredicate((Long) value));
        }
    }

    private void addRequestGroupContainsChannelPredicate(List<Predicate<Request>> predicates, Object value) {
        if (checkLongValue(value)) {
            predicates.add(new RequestGroupContainsChannelPredicate((Long) value));
        }
    }
    
}
