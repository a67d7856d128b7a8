/*
 * Turns a filter map of string keys into GroupLink predicates and hands them, with the collection,
 * to AbstractResourceFilter.filter, which decides how they are applied. Each recognised key adds
 * one predicate only when its value has the expected type; a mistyped value or an unknown key is
 * logged and that entry skipped, and the call does not fail. A null filter returns the input
 * collection itself, while an empty map passes an empty predicate list on.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.model.GroupLink;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterGroupLink extends AbstractResourceFilter<GroupLink> {

    /**
     * Log texts that the add methods share when a value has the wrong type.
     */
    private static final String THE_FILTER_IS_NOT_A_LONG_LOG_MESSAGE = "the filter is not a Long, this filter is ignored.";

    private static final String THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE = "the filter is not a list of long, this filter is ignored.";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Collection<GroupLink> filter(Collection<GroupLink> groupLinks, Map<String, Object> filter) {

        // Returning early also keeps getPredicates from iterating a null map.
        if (filter == null) {
            return groupLinks;
        }

        List<Predicate<GroupLink>> predicates = getPredicates(filter);

        return super.filter(groupLinks, predicates);
    }

    /**
     * Walks every entry once and dispatches on the key, comparing it with LinkConstants values and
     * the literals "channel.id" and "datapoint.id"; the first branch that matches wins. The
     * returned list holds the predicates in the map's iteration order.
     */
    private List<Predicate<GroupLink>> getPredicates(Map<String, Object> filter) {
        List<Predicate<GroupLink>> predicates = new ArrayList<>();

        for (Map.Entry<String, Object> entry : filter.entrySet()) {

            Object filterValue = entry.getValue();

            String filterName = entry.getKey();

            if (LinkConstants.GROUP_LINK_ID.getValue().equals(filterName)) {

                addGroupLinkIdPredicate(predicates, filterValue);
            } else if ("channel.id".equals(filterName)) {

                addGroupLinkChannelIdPredicate(predicates, filterValue);
            } else if ("datapoint.id".equals(entry.getKey())) {

                addGroupLinkDatapointIdPredicate(predicates, filterValue);
            } else if (LinkConstants.LINK_GROUP_ADDRESS_NAME.getValue().equals(entry.getKey())) {

                addLinkGroupAddressPredicate(predicates, filterValue);
            }else if (LinkConstants.LINK_ID.getValue().equals(filterName)) {

                addGroupLinkLinkIDPredicate(predicates, filterValue);
            }else if( LinkConstants.TRANSMITTER_ID.getValue().equals(filterName)) {
                
                addGroupLinkTransmitterIdPredicate(predicates,filterValue);

            } else {
                logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterGroupLink",
                        filterName);
            }
        }

        return predicates;
    }

    /**
     * Expects a Long: a filter value of 7L gives a predicate on input channel ids, while an
     * Integer 7 fails the instanceof check and is dropped.
     */
    private void addGroupLinkTransmitterIdPredicate(List<Predicate<GroupLink>> predicates, Object filterValue) {   
        if(filterValue instanceof Long) {
            predicates.add(new GroupLinkTransmitterIdPredicate((Long)filterValue));
        } else {
            logger.error( THE_FILTER_IS_NOT_A_LONG_LOG_MESSAGE);
        }
    }

    private void addGroupLinkLinkIDPredicate(List<Predicate<GroupLink>> predicates, Object filterValue) {
        
        if (filterValue instanceof Long) {

            predicates.add(new GroupLinkLinkIdPredicate((Long) filterValue));
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
        }
    }

    /**
     * Expects the address as a String compared with GroupAddress.toString, unlike
     * ResourceFilterLink, which wants a GroupAddress object.
     */
    private void addLinkGroupAddressPredicate(List<Predicate<GroupLink>> predicates, Object filterValue) {
        if (filterValue instanceof String) {

            predicates.add(new GroupLinkGroupAddressPredicate((String) filterValue));
        } else {
            logger.info("the filter is not a String, this filter is ignored.");
        }
    }

    private void addGroupLinkDatapointIdPredicate(List<Predicate<GroupLink>> predicates, Object filterValue) {
        if (filterValue instanceof Long) {

            predicates.add(new GroupLinkDatapointIdPredicate((Long) filterValue));
        } else {
            logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
        }
    }

    /**
     * Any List passes and its elements are not checked, so callers must fill it with Long values
     * for the id lookups to work.
     */
    private void addGroupLinkChannelIdPredicate(List<Predicate<GroupLink>> predicates, Object filterValue) {
        if (filterValue instanceof List) {

            predicates.add(new GroupLinkChannelIdPredicate((List) filterValue));
        } else {
            logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
        }
    }

    /**
     * Same List rule as the channel filter; the predicate copies the list, so the caller may reuse
     * it afterwards.
     */
    private void addGroupLinkIdPredicate(List<Predicate<GroupLink>> predicates, Object filterValue) {
        if (filterValue instanceof List) {

            predicates.add(new GroupLinkIdPredicate((List) filterValue));
        } else {
            logger.info(THE_FILTER_IS_NOT_A_LIST_OF_LONG_LOG_MESSAGE);
        }
    }

}
