/*
 * Guava predicate matching products whose media type equals a given one.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;

import java.util.Objects;

/**
 * Filter product by media type 
 *
 */
public class ProductMediaTypePredicate implements Predicate<Product> {

	private final MediaType mediaType;

	public ProductMediaTypePredicate(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public boolean apply(Product input) {
		// Objects.equals lets a null media type be stored without throwing; it then matches only
		// products whose media is also null.
		return Objects.equals(input.getMedia(), this.mediaType);
	}

}
