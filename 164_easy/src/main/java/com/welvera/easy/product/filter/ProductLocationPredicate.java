/*
 * Guava predicate accepting a product whose location is contained in a given list of location ids.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter product by product location 
 *
 */
public class ProductLocationPredicate implements Predicate<Product> {

    private List<String> locationIds;

    public ProductLocationPredicate(List<String> ids) {
        // Copied so later changes to the caller's list are not seen; contains compares elements
        // using equals.
        this.locationIds = new ArrayList<String>(ids);
    }

    @Override
    public boolean apply(Product input) {
        return locationIds.contains(input.getLocation());
    }

}
