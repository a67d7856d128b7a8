/*
 * Declares void reset operations on a single Product or on a List of them, and each can throw
 * MasterResetException.
 */
package com.welvera.txa100.easy.product;

import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.Product;

import java.util.List;

public interface ResetProductKnxService {

	void factoryResetBySn(Product product) throws MasterResetException;

	void factoryReset(Product product, boolean installationRestart) throws MasterResetException;

	void checkFactoryReset(Product productToReset) throws MasterResetException;

	/**
	 * Overloads the single-product factoryResetBySn with a List parameter.
	 */
	void factoryResetBySn(List<Product> products) throws MasterResetException;

}
