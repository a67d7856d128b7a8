package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.ItemDescriptor;

import java.util.Map;

/**
 * JSON object to retrieve an item (device, subscription, ...) description
 */
public class JSONItemDescriptor implements ItemDescriptor {
	/**
	 * Free key/value properties shared by devices and groups; null when the JSON has no properties
	 * object.
	 */
	@Expose private Map<String,String> properties;

	@Override public Map<String, String> getProperties() {	return properties;	}
}
