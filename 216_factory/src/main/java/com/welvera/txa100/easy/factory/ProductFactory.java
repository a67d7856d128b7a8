/*
 * Builds a Product from a raw byte structure, from a device id with a string-keyed map, or from a
 * discovered product.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.product.model.Product;

import java.util.Map;

public interface ProductFactory {
	
	Product create(byte[] structure);

	Product create(long idOfDevice, Map<String, Object> dported);

	Product create(DiscoveredProduct discoveredProduct);

}
