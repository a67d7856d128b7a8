/*
 * Turns a key-to-value filter map, such as one from ProductFilterBuilder, into Guava predicates
 * and passes them, with the products, to the inherited filter of AbstractResourceFilter.
 * getPredicates walks the map entries and sends each known key to an add method. That method
 * checks the value's type and adds the matching predicate. Unknown keys and values of the wrong
 * type are logged and skipped. Besides the builder's keys, it also accepts product.location, whose
 * value must be a list of location ids.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is meant to be used for filtering resources based on predicates
 * that are built dynamically at runtime.
 * <p>
 * An example of how to build a filter to feed this class can be found by using the {@link ProductFilterBuilder}.
 */
public class ResourceFilterProduct extends AbstractResourceFilter<Product> {

    /**
     * Logger named after the runtime class, so subclasses log under their own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * A null filter returns the given collection itself without building any predicate; a non-null
     * map, even an empty one, goes through the inherited filter.
     */
    public Collection<Product> filter(Collection<Product> products, Map<String, Object> filter) {
        if (filter == null) {
            return products;
        }

        List<Predicate<Product>> predicates = getPredicates(filter);

        return super.filter(products, predicates);
    }

    private List<Predicate<Product>> getPredicates(Map<String, Object> filter) {

        // Predicates are added in the map's iteration order, which a HashMap does not fix; since
        // map keys are unique, each key adds at most one predicate.
        List<Predicate<Product>> predicates = new ArrayList<Predicate<Product>>();

        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                case "product.id":
                    addProductIdPredicate(predicates, value);
                    break;
                case "product.media":
                    addProductMediaTypePredictae(predicates, value);
                    break;
                case "product.profile":
                    addProductProfilePredicate(predicates, value);
                    break;
                case "product.location":
                    addProductLocationPredicate(predicates, value);
                    break;
                case "product.isRfMixte":
                    addProductRfMixtePredicate(predicates, value);
                    break;
                case "product.individualAddress":
                    addProductIndividualAddressPredicate(predicates, value);
                    break;
                case "product.serialNumber":
                    addProductSerialNumberPredicate(predicates, value);
                    break;
                case "product.isRfUnidir":
                    addProductUnidirPredicate(predicates, value);
                    break;
                case "relearningState":
                    addProductRelearningStatePredicate(predicates, value);
                    break;
                default:
                    // Unknown keys are only logged at info level, so a misspelt key adds no
                    // predicate instead of raising an error.
                    logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterProduct",
                            entry.getKey());
            }
        }

        return predicates;
    }

    private void addProductRelearningStatePredicate(List<Predicate<Product>> predicates, Object value) {
        // instanceof is false for null, so a null value is logged and skipped here and in every
        // add method below; this keeps the values stored in the predicates non-null.
        if (value instanceof RelearningState) {
            predicates.add(new ProductRelearningStatePredicate((RelearningState) value));
        } else {
            logger.info("the relearningState filter is not a RelearningState, this filter is ignored.");
        }
    }

    private void addProductUnidirPredicate(List<Predicate<Product>> predicates, Object value) {
        if (value instanceof Boolean) {
            predicates.add(new ProductRfUnidirPredicate((Boolean) value));
        } else {
            logger.info("the unidir filter is not a Boolean, this filter is ignored.");
        }
    }

    private void addProductIndividualAddressPredicate(List<Predicate<Product>> predicates, Object value) {
        if (value instanceof IndividualAddress) {
            predicates.add(new ProductIndividualAddressPredicate((IndividualAddress) value));
        } else {
            logger.info("the individualAddress filter is not a IndividualAddress, this filter is ignored.");
        }
    }

    private void addProductSerialNumberPredicate(List<Predicate<Product>> predicates, Object value) {
        if (value instanceof SerialNumber) {
            predicates.add(new ProductSerialNumberPredicate((SerialNumber) value));
        } else {
            logger.info("the serialNumber filter is not a SerialNumber, this filter is ignored.");
        }
    }

    private void addProductRfMixtePredicate(List<Predicate<Product>> predicates, Object value) {
        if (value instanceof Boolean) {
            predicates.add(new ProductRfMixtePredicate((Boolean) value));
        } else {
            logger.info("the rf mixte filter is not a Boolean, this filter is ignored.");
        }
    }

    private void addProductLocationPredicate(List<Predicate<Product>> predicates, Object value) {
        // Only the container type is checked: the unchecked cast accepts a List of any element
        // type, and its elements are matched with equals against the product's location.
        if (value instanceof List) {
            predicates.add(new ProductLocationPredicate((List<String>) value));
        } else {
            logger.info("the profile filter is not a ProductLocation, this filter is ignored.");
        }
    }

    private void addProductProfilePredicate(List<Predicate<Product>> predicates, Object value) {
        // Like the other typed add methods, this checks the exact type, adds one new predicate, or
        // logs at info level when the type is wrong.
        if (value instanceof ProductProfile) {
            predicates.add(new ProductProfilePredicate((ProductProfile) value));
        } else {
            logger.info("the profile filter is not a ProductProfile, this filter is ignored.");
        }
    }

    private void addProductMediaTypePredictae(List<Predicate<Product>> predicates, Object value) {
        if (value instanceof MediaType) {
            predicates.add(new ProductMediaTypePredicate((MediaType) value));
        } else {
            logger.info("the media filter is not a MediaType, this filter is ignored.");
        }
    }

    private void addProductIdPredicate(List<Predicate<Product>> predicates, Object value) {
        // Same unchecked cast for ids: any List is accepted and copied by ProductIdPredicate,
        // which compares its elements with equals to each product id; ProductFilterBuilder
        // supplies a List of Long.
        if (value instanceof List) {
            predicates.add(new ProductIdPredicate((List<Long>) value));
        } else {
            logger.info("the id filter is not a long, this filter is ignored.");
        }
    }
}
