/*
 * Begins and ends configuration mode for a product, either of which may throw ProductException,
 * and takes a map of modified properties.
 */
package com.welvera.txa100.easy.requestresponse.service;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;

import java.util.Map;

public interface ConfigurationModeService {

	void beginConfigurationMode(Product product) throws ProductException;
	
	void endConfigurationMode(Product product) throws ProductException;

	void modified(Map<String, Object> properties);
}
