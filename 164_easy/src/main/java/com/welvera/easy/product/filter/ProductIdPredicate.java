/*
 * Guava predicate accepting a product whose id equals one of the given ids.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter product by a list of ids
 */
public class ProductIdPredicate implements Predicate<Product> {

	private List<Long> ids;

	public ProductIdPredicate(List<Long> ids) {
		// Defensive copy: later changes to the caller's list don't affect matching.
		this.ids = new ArrayList<Long>(ids);
	}

	@Override
	public boolean apply(Product input) {
		return ids.contains(input.getId());
	}

}
