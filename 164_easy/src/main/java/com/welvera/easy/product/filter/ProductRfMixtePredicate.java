/*
 * Guava predicate matching products whose RF mixte flag equals a given value.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.Product;

import java.util.Objects;

/**
 * Filter product by RF MIXTE attribute 
 */
public class ProductRfMixtePredicate implements Predicate<Product> {

	private final Boolean isRfMixte;

	public ProductRfMixtePredicate(Boolean isRfMixte) {
		this.isRfMixte = isRfMixte;
	}

	@Override
	public boolean apply(Product input) {
		// The comparison goes through Objects.equals, so a null stored flag does not throw.
		return Objects.equals(input.isRfMixte(), this.isRfMixte);
	}

}
