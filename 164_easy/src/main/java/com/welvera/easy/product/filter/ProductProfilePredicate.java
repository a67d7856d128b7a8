/*
 * Guava predicate matching products whose profile equals a given one.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;

import java.util.Objects;

/**
 * Filter product by profile 
 */
public class ProductProfilePredicate implements Predicate<Product> {

	private final ProductProfile productProfile;

	public ProductProfilePredicate(ProductProfile productProfile) {
		this.productProfile = productProfile;
	}

	@Override
	public boolean apply(Product input) {
		// Objects.equals lets a null profile be stored without throwing; it then matches only
		// products whose profile is also null.
		return Objects.equals(input.getProfile(), this.productProfile);
	}

}
