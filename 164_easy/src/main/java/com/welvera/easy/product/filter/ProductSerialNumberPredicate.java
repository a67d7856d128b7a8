/*
 * Guava predicate matching products whose serial number equals a given one.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;

/**
 * Filter product by serial number
 *
 */
public class ProductSerialNumberPredicate implements Predicate<Product> {

    private SerialNumber serialNumber;

    public ProductSerialNumberPredicate(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean apply(Product input) {
        // The stored serial number must be non-null, or this throws NullPointerException; a
        // product with a null serial number simply fails to match.
        return serialNumber.equals(input.getSerialNumber());
    }

}
