/*
 * Holds the protocol name and builds the device property map shared by the adapter.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ProtocolProperties {

	public static final String PROTOCOL_NAME = "PhilipsHue";

	public static final String PROPERTY_BRIDGE_MAC_ADDRESS = "bridge.address.mac";

	public static Map<String, String> constructDeviceProperties() {
		// Each call returns a new unmodifiable map with three keys, so callers cannot change it.
		final Map<String, String> properties = new HashMap<String, String>(5);

		properties.put(PROPERTY_BRIDGE_MAC_ADDRESS, "");

		// operation metadata properties
		properties.put("da.equipment", "");
		properties.put("da.operates", "");
		return Collections.unmodifiableMap(properties);
	}

}
