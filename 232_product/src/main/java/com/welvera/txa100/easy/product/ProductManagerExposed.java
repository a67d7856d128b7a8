/*
 * Declares product operations keyed by Long ids, with loosely typed String-to-Object maps for
 * filters and values. Each method except the persistence query can throw ProductException.
 */
package com.welvera.txa100.easy.product;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;

import java.util.List;
import java.util.Map;

public interface ProductManagerExposed {
	/**
	 * This is the only method here that returns a value and declares no checked exception.
	 */
	List<Product> getProductsFromPersistence(Map<String, Object> filterSet);

	void updateProductLight(Long productId, Map<String, Object> keyValueUpdateMap, boolean sendToDevice)
			throws ProductException;

	void restartProduct(Long productId) throws ProductException;

	void duplicate(Long originId, Long destinationId) throws ProductException;

	void duplicateParameterOnChannels(Long originId, Map<String, Object> valuesByDevicesChannelKey)
			throws ProductException;
}
