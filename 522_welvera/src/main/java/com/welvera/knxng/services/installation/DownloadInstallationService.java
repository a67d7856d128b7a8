package com.welvera.knxng.services.installation;

import com.welvera.easy.product.model.Product;

import java.util.List;

/**
 * Service that downloads the installation to the products on the bus: resets and addresses
 * them, then sends each its configuration, and sends the coupler its own.
 */
public interface DownloadInstallationService {

	/**
	 * Resets the TP products and gives each its individual address.
	 *
	 * @param products the products
	 */
	void resetAndAddressTpProducts(List<Product> products);

	/**
	 * Resets the RF products and gives each its individual address.
	 *
	 * @param products the products
	 */
	void resetAndAddressRfProducts(List<Product> products);

	/**
	 * Sends each product its configuration.
	 *
	 * @param products the products
	 */
	void downloadData(List<Product> products);

	/**
	 * Sends the product with this id its configuration; an unknown id does nothing.
	 *
	 * @param productId the product id
	 */
	void downloadProduct(Long productId);

	/**
	 * Sends the product its configuration.
	 *
	 * @param product the product
	 */
	void downloadConfiguration(Product product);

	/**
	 * Sends the coupler its configuration.
	 */
	void downloadCoupler();
}
