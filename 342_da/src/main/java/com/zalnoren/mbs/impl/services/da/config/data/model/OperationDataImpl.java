/*
 * Pairs an operation name with its parameter values, in the order the list holds them.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import java.util.List;

import com.zalnoren.mbs.services.da.config.OperationConfigurationData;
import com.zalnoren.mbs.services.da.config.Value;

/**
 * An operation of an item's configuration: its name and parameters.
 */
public class OperationDataImpl implements OperationConfigurationData {

	private final String name;
	private final List<Value> parameters;

	/**
	 * Stores the given list itself, neither copied nor checked for null, so getParameters returns
	 * exactly the caller's list.
	 */
	public OperationDataImpl(String name, List<Value> parameters) {
		this.name = name;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public List<Value> getParameters() {
		return parameters;
	}
}
