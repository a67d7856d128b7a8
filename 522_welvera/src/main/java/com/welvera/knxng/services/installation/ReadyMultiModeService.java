package com.welvera.knxng.services.installation;

import com.welvera.easy.product.model.Product;

/**
 * Service that brings products downloaded by the installation into the ready (multi mode) state.
 */
public interface ReadyMultiModeService {

	/**
	 * @param product the product just downloaded
	 */
	void convertToReadyMode(Product product);

	/**
	 * Brings every product of the installation into the ready state.
	 */
	void forceConvertToReadyMode();
}
