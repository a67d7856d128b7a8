/*
 * Declares operations on product collections that decide whether channels are ignored when
 * products are duplicated, plus a per-product particularity test.
 */
package com.welvera.txa100.easy.installation.discovery;

import com.welvera.easy.product.model.Product;

import java.util.Collection;

public interface ParticularDuplicatedProductsHelper {

	void ignoreChannelsIfDuplicateProducts(Collection<Product> products);

	boolean checkIfNotIgnoreChannels(Product newProduct, Collection<Product> products);

	boolean isParticularProduct(Product product);

}
