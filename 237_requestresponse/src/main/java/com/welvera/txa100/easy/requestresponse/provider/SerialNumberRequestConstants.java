/*
 * Request names and the property key for serial number discovery requests.
 */
package com.welvera.txa100.easy.requestresponse.provider;

public class SerialNumberRequestConstants {

	/**
	 * SerialNumberRequestFactory builds every request under this name.
	 */
	public static final String SERIAL_NUMBER_DISCOVERY = "serialNumberDiscovery";
	public static final String SERIAL_NUMBER_RF_READ_DISCOVERY = "serialNumberRfReadDiscovery";

	// Property definition
	public static final String FRAMES = "frames";

	private SerialNumberRequestConstants() {
		// prevent instantiation
	}
}
