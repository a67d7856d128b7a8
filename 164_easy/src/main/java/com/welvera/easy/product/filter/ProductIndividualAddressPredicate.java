/*
 * Guava predicate matching products whose individual address equals a given one.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.Product;

/**
 * Filter product by individual address 
 *
 */
public class ProductIndividualAddressPredicate implements Predicate<Product> {

    private IndividualAddress individualAddress;

    public ProductIndividualAddressPredicate(IndividualAddress individualAddress) {
        this.individualAddress = individualAddress;
    }

    @Override
    public boolean apply(Product input) {
        // The stored address must be non-null, or this throws NullPointerException; a product with
        // a null address simply fails to match.
        return individualAddress.equals(input.getIndividualAddress());
    }

}
