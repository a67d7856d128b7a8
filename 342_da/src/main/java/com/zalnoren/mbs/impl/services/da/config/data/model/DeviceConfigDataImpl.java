/*
 * Stores name, tags and the attribute map as given; the set and map are not copied, so the getters
 * return the caller's own collections and any later change to them shows here.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import java.util.Map;
import java.util.Set;

import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;

/**
 * The device part of a device configuration: the device's name, tags and attributes.
 */
public class DeviceConfigDataImpl implements DeviceConfigurationData {

	private final String name;
	private final Set<String> tags;
	private final Map<String, AttributeValue> attributes;

	public DeviceConfigDataImpl(String name, Set<String> tags, Map<String, AttributeValue> attributes) {
		this.name = name;
		this.tags = tags;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public Set<String> getTags() {
		return tags;
	}

	public Map<String, AttributeValue> getAttributes() {
		return attributes;
	}
}
