/*
 * Declares a void comparison of two Product lists, plus a void stop call that takes no arguments.
 */
package com.welvera.txa100.easy.product;

import com.welvera.easy.product.model.Product;

import java.util.List;

public interface InstallationComparatorService {

	void compareProducts(List<Product> installation, List<Product> busProducts);

	void stop();
}
