/*
 * Turns a map of filter keys and values into a list of predicates over channels, then hands that
 * list to the inherited AbstractResourceFilter.filter to select channels. filter builds the list
 * through getPredicates, which calls addPredicate once per entry, and addPredicate routes each
 * known key to a helper that checks the value's type. A value of the expected type adds exactly
 * one predicate; a wrong type is logged as a warning and dropped. An unknown key is logged at info
 * and dropped. Because of this, a bad entry makes the filter looser instead of failing.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters channels using the predicates built from the entries of a filter map.
 */
public class ResourceFilterChannel<T extends MappableChannel> extends AbstractResourceFilter<T> {

    /**
     * Warning template for keys that expect a single value of one type; the first argument is a
     * label, which for several keys is an upper-case name rather than the map key itself.
     */
    private static final String THE_FILTER_IS_NOT_AN_INSTANCE = "the filter on {0} is not an instance of {1}, this filter is ignored.";
    /**
     * Warning template for keys that expect a list; it is also used by the Class-typed
     * channelInstance key.
     */
    private static final String THE_FILTER_IS_NOT_A_LIST_OF = "the filter on {0} is not a list of {1}, this filter is ignored.";
    private static final String BOOLEAN = "Boolean";

    /**
     * Logger named after the runtime class, so subclasses log under their own name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Collection<T> filter(Collection<T> channels, final Map<String, Object> filter) {
        // A null map means no filtering at all, and the caller gets back the same collection
        // instance it passed in.
        if (filter == null)
            return channels;

        // The predicates are built before delegating; an empty filter map gives an empty list.
        final List<Predicate<T>> predicates = getPredicates(filter);
        return super.filter(channels, predicates);
    }

    /**
     * Single pass over the entries; the predicate list follows the map's iteration order, and each
     * entry adds at most one predicate.
     */
    private List<Predicate<T>> getPredicates(final Map<String, Object> filter) {
        final List<Predicate<T>> predicates = new ArrayList<>();
        for (final Map.Entry<String, Object> entry : filter.entrySet()) {
            addPredicate(predicates, entry);
        }
        return predicates;
    }

    private void addPredicate(final List<Predicate<T>> predicates, final Map.Entry<String, Object> entry) {
        final Object value = entry.getValue();
        // Keys match exactly and are case-sensitive. "channelCatalogReference" expects a list of
        // strings, while "channeltype" expects one ChannelCatalogReference object.
        switch (entry.getKey()) {
        case "channel.id":
            addChannelIdPredicate(predicates, value);
            break;
        case "product.id":
            addChannelProductIdPredicate(predicates, value);
            break;
        case "channel.parameters.id":
            addChannelParameterIdPredicate(predicates, value);
            break;
        case "channelProductIndividualAddressFilter":
            addChannelIndivAddrPredicate(predicates, value);
            break;
        case "Location":
            addChannelLocationPredicate(predicates, value);
            break;
        case "Index":
            addChannelIndexPredicate(predicates, value);
            break;
        case "channelCatalogReference":
            addChannelCatalogReferencePredicate(predicates, value);
            break;
        case "channeltype":
            addChannelCatalogRefPredicate(predicates, value);
            break;
        case "channelInstance":
            addChannelInstancePredicate(predicates, value);
            break;
        case "isDevice":
            addChannelIsDevicePredicate(predicates, value);
            break;
        case "linkableChannel":
            addChannelLinkablePredicate(predicates, value);
            break;
        case "isGenericChannel":
            addChannelIsGenericPredicate(predicates, value);
            break;
        case "datapoint.id":
            addChannelDatapointIdPredicate(predicates, value);
            break;
        case "groupAddresses":
            addChannelAddressPredicate(predicates, value);
            break;
        case "isInputOrOutputOrDevice":
            addChannelIsInputOrOutputOrDevicePredicate(predicates, value);
            break;
        case "serialNumberGroupAddresse":
            addChannelSerialNumberAddressPredicate(predicates, value);
            break;
        // Unsupported keys are only logged, so a misspelled key such as "channelId" simply adds no
        // constraint.
        default:
            logger.info("Tried to filter using a {0}, but this is not supported in ResourceFilterChannel",
                    entry.getKey());
        }
    }

    /**
     * Only a Boolean is accepted; the string "true" is rejected with a warning.
     */
    private void addChannelLinkablePredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Boolean) {
            predicates.add((Predicate<T>) new ChannelLinkablePredicate((boolean) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] { "linkableChannel",
                    BOOLEAN });
        }
    }

    /**
     * The value must already be a SerialNumber object; no conversion from text is attempted.
     */
    private void addChannelSerialNumberAddressPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof SerialNumber) {
            predicates.add((Predicate<T>) new ChannelSerialNumberAddressesPredicate((SerialNumber) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] {
                    "serialNumberGroupAddresse", "SerialNumber" });
        }
    }

    /**
     * Accepts one GroupAddress or any collection; both forms become a set of toString values, so
     * duplicates collapse. For example, a list holding two addresses with the same text gives a
     * one-element set.
     */
    private void addChannelAddressPredicate(final List<Predicate<T>> predicates, final Object value) {
        final Set<String> param = new HashSet<String>();
        if (value instanceof GroupAddress) {
            param.add(value.toString());
            predicates.add((Predicate<T>) new ChannelAddressesPredicate(param));
        } else if (value instanceof Collection<?>) {
            for (final Object ga : (Collection<?>) value) {
                param.add(ga.toString());
            }
            predicates.add((Predicate<T>) new ChannelAddressesPredicate(param));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] { "groupAddresses",
                    "GroupAddress" });
        }
    }

    /**
     * Requires a Long exactly; an Integer such as 5 fails instanceof and is dropped with a generic
     * warning.
     */
    private void addChannelDatapointIdPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Long) {
            predicates.add((Predicate<T>) new ChannelDatapointIdPredicate((Long) value));
        } else {
            logger.warn("the filter value is not a Long");
        }
    }

    /**
     * The value is unboxed before it is passed to the predicate constructor.
     */
    private void addChannelIsInputOrOutputOrDevicePredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Boolean) {
            predicates
                    .add((Predicate<T>) new ChannelIsInputOrOutputOrDevicePredicate(((Boolean) value).booleanValue()));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] {
                    "INPUT_OR_OUTPUT_CHANNEL", BOOLEAN });
        }
    }

    /**
     * Boolean only; any other type is logged and ignored.
     */
    private void addChannelIsGenericPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Boolean) {
            predicates.add((Predicate<T>) new ChannelIsGenericPredicate((Boolean) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] {
                    "isGenericChannel", BOOLEAN });
        }
    }

    /**
     * Only checks that the value is a Class; the unchecked cast does not verify that it is a
     * channel type.
     */
    private void addChannelInstancePredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Class<?>) {
            predicates.add((Predicate<T>) new ChannelInstancePredicate((Class<T>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF, new String[] { "CHANNEL_INSTANCE",
                    "Class" });
        }
    }

    /**
     * Any List passes; the elements are cast to String without being checked.
     */
    private void addChannelCatalogReferencePredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof List<?>) {
            predicates.add((Predicate<T>) new ChannelCatalogReferencePredicate((List<String>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF,
                    new String[] { "CHANNEL_CATALOG_REFERENCE", "String" });
        }
    }

    /**
     * A single reference object, unlike the list-based "channelCatalogReference" key.
     */
    private void addChannelCatalogRefPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof ChannelCatalogReference) {
            predicates.add((Predicate<T>) new ChannelCatalogRefPredicate((ChannelCatalogReference) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] {
                    "CHANNEL_CATALOG_REF", "ChannelCatalogReference" });
        }
    }

    /**
     * Any List is accepted as a list of Integer indexes without checking its elements.
     */
    private void addChannelIndexPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof List<?>) {
            predicates.add((Predicate<T>) new ChannelIndexPredicate((List<Integer>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF, new String[] { "CHANNEL_INDEX",
                    "Integer" });
        }

    }

    /**
     * Any List is accepted as a list of String locations.
     */
    private void addChannelLocationPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof List<?>) {
            predicates.add((Predicate<T>) new ChannelLocationPredicate((List<String>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF,
                    new String[] { "CHANNEL_LOCATION", "String" });
        }

    }

    /**
     * Integer only, unboxed to int; a Long value is rejected.
     */
    private void addChannelIndivAddrPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Integer) {
            predicates.add((Predicate<T>) new ChannelProductIndividualAddressPredicate((int) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE, new String[] {
                    "CHANNEL_PRODUCT_INDIVIDUAL_ADDRESS_FILTER", "Integer" });
        }
    }

    /**
     * Any List is treated as a list of Long parameter ids.
     */
    private void addChannelParameterIdPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof List<?>) {
            predicates.add((Predicate<T>) new ChannelParameterIdPredicate((List<Long>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF, new String[] { "CHANNEL_PARAMETERS_ID",
                    "Long" });
        }
    }

    /**
     * Any List is treated as a list of Long product ids.
     */
    private void addChannelProductIdPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof List<?>) {
            predicates.add((Predicate<T>) new ChannelProductIdPredicate((List<Long>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF, new String[] { "PRODUCT_ID", "Long" });
        }
    }

    /**
     * Any List is treated as a list of Long channel ids.
     */
    private void addChannelIdPredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof List<?>) {
            predicates.add((Predicate<T>) new ChannelIdPredicate((List<Long>) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_A_LIST_OF, new String[] { "CHANNEL_ID", "Long" });
        }
    }

    /**
     * Boolean only; the label in the warning differs from the "isDevice" key.
     */
    private void addChannelIsDevicePredicate(final List<Predicate<T>> predicates, final Object value) {
        if (value instanceof Boolean) {
            predicates.add((Predicate<T>) new ChannelIsDevicePredicate((Boolean) value));
        } else {
            logger.warn(THE_FILTER_IS_NOT_AN_INSTANCE,
                    new String[] { "CHANNEL_DEVICE", BOOLEAN });
        }
    }

}
