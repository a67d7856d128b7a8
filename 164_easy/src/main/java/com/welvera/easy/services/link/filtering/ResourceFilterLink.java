/*
 * Builds Link predicates from a filter map and passes them, with the links, to
 * AbstractResourceFilter.filter, which decides how they combine. Recognised keys are "channel.id"
 * and several LinkConstants values, and each one expects a single value type: a Collection for
 * channel ids, a Long for datapoint ids, a GroupAddress object for the address and a LinkState for
 * the state. A value of any other type is logged at error level and skipped; an unknown key is
 * logged at info level and skipped.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterLink extends AbstractResourceFilter<Link> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * SLF4J template; the {} is filled with the name of the expected type.
     */
    private static final String THE_FILTER_IS_NOT_A_LOG_MESSAGE = "the filter is not a {}, this filter is ignored.";

    @Override
    public Collection<Link> filter(Collection<Link> links, Map<String, Object> filter) {

        List<Predicate<Link>> predicates = new ArrayList<>();

        // A null filter returns the same collection untouched, and the predicate list made above
        // goes unused in that case.
        if (filter == null) {
            return links;
        }

        // Each entry adds at most one predicate, in the map's iteration order.
        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            Object value = entry.getValue();
            if ("channel.id".equals(entry.getKey())) {
                addLinkChannelIdPredicate(predicates, value);
            } else if (LinkConstants.DATAPOINT_ID.getValue().equals(entry.getKey())) {
                addLinkDatapointIdPredicate(predicates, value);
            } else if (LinkConstants.OUTPUT_CHANNEL_DATAPOINT.getValue().equals(entry.getKey())) {
                addLinkOutputChannelDatapointPredicate(predicates, value);
            } else if (LinkConstants.INPUT_CHANNEL_DATAPOINT.getValue().equals(entry.getKey())) {
                addLinkInputChannelDatapointPredicate(predicates, value);
            } else if (LinkConstants.GROUP_ADDRESS.getValue().equals(entry.getKey())) {
                addLinkGroupAddressPredicate(predicates, value);
            } else if (LinkConstants.LINK_STATE.getValue().equals(entry.getKey())) {
                addLinkStatePredicate(predicates, value);
            } else {
                logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterLink",
                        entry.getKey());
            }
        }

        return super.filter(links, predicates);
    }

    /**
     * Matches the id against datapoint values on both the input and output sides, while the two
     * channel-datapoint filters below each check one side.
     */
    private void addLinkDatapointIdPredicate(List<Predicate<Link>> predicates, Object value) {
        if (value instanceof Long) {

            predicates.add(new LinkDatapointIdPredicate((Long) value));
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "DatapointId");
        }
    }

    private void addLinkStatePredicate(List<Predicate<Link>> predicates, Object value) {
        if (value instanceof LinkState) {
            predicates.add(new LinkStatePredicate((LinkState) value));
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "LinkedState");
        }
    }

    /**
     * Needs a GroupAddress instance; a string form of the address, which ResourceFilterGroupLink
     * accepts, fails the instanceof check here.
     */
    private void addLinkGroupAddressPredicate(List<Predicate<Link>> predicates, Object value) {
        if (value instanceof GroupAddress) {
            predicates.add(new LinkGroupAddressPredicate((GroupAddress) value));
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "GroupAddress");
        }
    }

    /**
     * Filters on input-side datapoint values only, through LinkInputChannelDatapointPredicate.
     */
    private void addLinkInputChannelDatapointPredicate(List<Predicate<Link>> predicates, Object inputChannelDatapointId) {
        if (inputChannelDatapointId instanceof Long) {

            predicates.add(new LinkInputChannelDatapointPredicate((Long)inputChannelDatapointId)); 
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE,"Long");
        }
    }

    private void addLinkOutputChannelDatapointPredicate(List<Predicate<Link>> predicates, Object outputChannelInputDatapointId) {
        if (outputChannelInputDatapointId instanceof Long) {

            predicates.add(new LinkOutputChannelDatapointPredicate((Long)outputChannelInputDatapointId)); 
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE,"Long");
        }
    }

    /**
     * Any Collection is accepted and its elements are not checked; the predicate copies it, and
     * its values must be Long to match the channel-id keys.
     */
    private void addLinkChannelIdPredicate(List<Predicate<Link>> predicates, Object value) {
        if (value instanceof Collection) {
            predicates.add(new LinkChannelIdPredicate((Collection) value));
        } else {
            logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "List<Long>");
        }
    }

}
