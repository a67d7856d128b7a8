/*
 * Guava predicate matching products whose relearning state equals a given one.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.model.Product;

import java.util.Objects;

/**
 * Filter products by relearning state
 */
public class ProductRelearningStatePredicate implements Predicate<Product> {

	private final RelearningState relearningState;

	public ProductRelearningStatePredicate(RelearningState relearningState) {
		this.relearningState = relearningState;
	}

	@Override
	public boolean apply(Product input) {
		// Objects.equals lets a null state be stored without throwing; it then matches only
		// products whose relearning state is also null.
		return Objects.equals(input.getRelearningState(), this.relearningState);
	}

}
