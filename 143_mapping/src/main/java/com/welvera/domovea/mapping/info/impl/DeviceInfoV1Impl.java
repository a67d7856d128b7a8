/*
 * Adds KNX properties to the inherited V1 item data; a pair with a null name or value is not
 * stored, so an unset property reads back as null.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.DeviceInfoV1;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoV1Impl extends ItemInfoV1Impl implements DeviceInfoV1 {
	private Map<String, String> knxProperties = new HashMap<>();

	public void setKnxProperty(String name, String value) {
		if ((name != null) && (value != null))
			this.knxProperties.put(name, value);
	}

	public String getKnxProperty(String name) {
		return this.knxProperties.get(name);
	}
}
