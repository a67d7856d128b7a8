/*
 * Declares lookups of counted tables for one product or, keyed by product, for a set of products.
 */
package com.welvera.txa100.product.capacity;

import com.welvera.easy.product.model.Product;

import java.util.Map;
import java.util.Set;

public interface ProductTablesService {

	public Map<Product,ProductTablesWithCounters> getProductTables(Set<Product> products);

	public ProductTablesWithCounters getProductTables(Product product);
}
