/*
 * Holds one item's configuration: a name, a tag set, a string-keyed attribute map, and lists of
 * property and operation data, all returned unchanged by the ItemConfigurationData getters.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.ItemConfigurationData;
import com.zalnoren.mbs.services.da.config.OperationConfigurationData;
import com.zalnoren.mbs.services.da.config.PropertyConfigurationData;

/**
 * The configuration of an item: its name, tags, attributes, property data and operation data.
 */
public class ItemConfigurationDataImpl implements ItemConfigurationData {

	private final String name;
	private final Set<String> tags;
	private final Map<String, AttributeValue> attributes;
	private final List<PropertyConfigurationData> properties;
	private final List<OperationConfigurationData> operations;

	/**
	 * Each argument is kept as the same reference, with no copy and no null check, so a caller who
	 * later changes a set, map or list it passed in changes what the getters return.
	 */
	public ItemConfigurationDataImpl(String name, Set<String> tags, Map<String, AttributeValue> attributes,
			List<PropertyConfigurationData> properties, List<OperationConfigurationData> operations) {
		this.name = name;
		this.tags = tags;
		this.attributes = attributes;
		this.properties = properties;
		this.operations = operations;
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

	/**
	 * Returns the stored list itself, so its order is the order the caller built.
	 */
	public List<PropertyConfigurationData> getPropertyData() {
		return properties;
	}

	public List<OperationConfigurationData> getOperationData() {
		return operations;
	}
}
