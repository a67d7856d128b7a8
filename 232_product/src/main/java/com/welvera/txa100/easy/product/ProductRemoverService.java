/*
 * Declares two void removals, and only the product removal, keyed by a Long id and a
 * FactoryResetType, can throw ProductException.
 */
package com.welvera.txa100.easy.product;

import com.welvera.easy.installation.model.FactoryResetType;
import com.welvera.easy.product.exception.ProductException;

public interface ProductRemoverService {
	void removeProduct(Long productId, FactoryResetType factoryResetType) throws ProductException;

	/**
	 * The id is a primitive long, so a null id cannot be passed here.
	 */
	void removeRequests(long installationId);
}
