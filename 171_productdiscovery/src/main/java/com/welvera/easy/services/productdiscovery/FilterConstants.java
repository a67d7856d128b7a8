/*
 * Holds a single filter key naming the product discovery date.
 */
package com.welvera.easy.services.productdiscovery;

public class FilterConstants {
	
	public static final String PRODUCT_DISCOVERY_DATE = "productDiscovery.date";
	
	private FilterConstants() { }
}
