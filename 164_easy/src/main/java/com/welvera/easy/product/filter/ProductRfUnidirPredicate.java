/*
 * Guava predicate matching products whose RF unidir flag equals a given value.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.Product;

import java.util.Objects;

/**
 * Filter product by RF UNIDIR attribute 
 */
public class ProductRfUnidirPredicate implements Predicate<Product> {

	private final Boolean isRfUnidir;

	public ProductRfUnidirPredicate(Boolean isRfUnidir) {
		this.isRfUnidir = isRfUnidir;
	}

	@Override
	public boolean apply(Product input) {
		// The comparison goes through Objects.equals, so a null stored flag does not throw.
		return Objects.equals(input.isRfUnidir(), this.isRfUnidir);
	}

}
