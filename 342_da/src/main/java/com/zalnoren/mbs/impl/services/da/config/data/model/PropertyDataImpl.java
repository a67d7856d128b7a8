/*
 * Pairs a property name with a single Value; both are kept as passed in, with no copy or null
 * check, and the getters return them unchanged.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.PropertyConfigurationData;
import com.zalnoren.mbs.services.da.config.Value;

/**
 * A property of an item's configuration: its name and value.
 */
public class PropertyDataImpl implements PropertyConfigurationData {

	private final String name;
	private final Value value;

	public PropertyDataImpl(String name, Value value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Value getValue() {
		return value;
	}
}
