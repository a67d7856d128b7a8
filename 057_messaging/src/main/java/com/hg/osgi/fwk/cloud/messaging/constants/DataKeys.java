/*
 * Keys for the data map of CloudMessage; its constructor fills PAYLOAD and PAYLOAD_VERSION.
 */
package com.hg.osgi.fwk.cloud.messaging.constants;

public class DataKeys {

	public static final String DATA = "data";
	public static final String PAYLOAD = "payload";
	public static final String PAYLOAD_VERSION = "version";
	
	// private constructor
	private DataKeys() { }
}
