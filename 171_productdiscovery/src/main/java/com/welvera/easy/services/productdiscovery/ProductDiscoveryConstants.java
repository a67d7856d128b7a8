package com.welvera.easy.services.productdiscovery;

/**
 * Limits shared by product discovery; not instantiable.
 */
public class ProductDiscoveryConstants
{
	/**
	 * Maximum number of discovered products.
	 */
	public static final int MAX_PRODUCT_COUNT = 1000;
	
	private ProductDiscoveryConstants() { }
}
