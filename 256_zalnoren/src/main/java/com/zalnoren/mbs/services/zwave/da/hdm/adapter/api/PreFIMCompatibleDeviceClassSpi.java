/*
 * Declares queries for property names, operation names, their meta data maps and a type string.
 * ZWaveMetaDeviceClassPreFIMCompatible implements them with local lookups and network access
 * defaults.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface PreFIMCompatibleDeviceClassSpi {

	public String[] getPropertyNames();

	public String[] getOperationNames();

	public Map<String, Object> getPropertyMetaData(String propertyName);

	public Map<String, String> getOperationMetaData(String operationName);

	String getType();
}
