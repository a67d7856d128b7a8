/*
 * Holds the six string identifiers for the discovery worker, discovery services and step factories
 * in a holder that cannot be instantiated. The names mix casing styles, so each must be matched
 * exactly as written.
 */
package com.welvera.easy.product.constants;

public class ProductDiscoveryWorkerFactoryConstants {

	public static final String DISCOVERY_WORKER_FACTORY = "productDiscoveryWorker";
    public static final String RF_PRODUCTS_DISCOVERY_SERVICE_FACTORY = "RfProductsDiscoveryServiceFactory";
	public static final String ADDRESS_DISCOVERY_FACTORY = "addressDiscoveryService";
    public static final String DD2_DISCOVERY_FACTORY = "DD2DiscoveryStepFactory";
    public static final String VERSION_NUMBER_FACTORY = "ProductVersionNumberStepFactory";
	public static final String PRECONFIGURATION_FACTORY = "preconfigurationService";

	private ProductDiscoveryWorkerFactoryConstants() {
        // hide utility class constructor
	}
}
