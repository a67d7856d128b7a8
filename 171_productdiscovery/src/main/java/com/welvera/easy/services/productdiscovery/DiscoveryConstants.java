/*
 * Holds fixed string literals for product discovery, each constant returning its own literal
 * through getValue.
 */
package com.welvera.easy.services.productdiscovery;

public enum DiscoveryConstants {

	CTA_ROOT_NAME("ProductDiscovery"),
	PID("com.welvera.easy.services.productdiscovery"),
	/**
	 * Ends with a slash, so a name appended directly forms the last segment of the topic path.
	 */
	TOPIC_PREFIX("com/welvera/easy/services/productdiscovery/DiscoveryEvent/"),
	NEWDISCOVEREDPRODUCT("NEWDISCOVEREDPRODUCT"),
	SERIAL_NUMBER_LABEL("serialNumber"),
	MEDIA_LABEL("media");
	
	private String value;
	
	DiscoveryConstants(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
