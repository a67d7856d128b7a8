/*
 * Adds property and operation meta data lookups to the shared device class base. Subclasses fill
 * the name arrays, the per-name meta data maps and the type string, and the getters return them. A
 * name missing from a local map falls back to the network access defaults, keyed by the device
 * class interface name. init must therefore have set zwNetAccess before any meta data is
 * requested.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Base class for device class implementations that also provide property and
 * operation meta data.
 */
@LogSource
@ConsumerType
public abstract class ZWaveMetaDeviceClassPreFIMCompatible extends ZWaveMetaDeviceClass
																	implements PreFIMCompatibleDeviceClassSpi {

	protected String[]												operations;

	protected String[]												properties;

	/**
	 * Interface property implementation.
	 */
	protected HashMap<String, Object>								props						= new HashMap<String, Object>();

	protected Map<String, Map<String, Object>>	prProperties	= new HashMap<String, Map<String, Object>>();

	protected Map<String, Map<String, String>>				opProperties				= new HashMap<String, Map<String, String>>();

	protected String												type						= null;

	@Override
	public String[] getPropertyNames() {
		return properties;
	}

	@Override
	public String[] getOperationNames() {
		return operations;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		Map<String, Object> res = prProperties.get(propertyName);
		if (res == null) {
			res = zwNetAccess.getDefaultPropertyMetaData(getDeviceClassInterface().getName(), propertyName);
		}
		// A non-null result is wrapped read-only, so callers cannot change the subclass map or the
		// default map through it. A null from both sources is returned as null.
		return (res == null) ? res : Collections.unmodifiableMap(res);
	}

	@Override
	public Map<String, String> getOperationMetaData(String operationName) {
		Map<String, String> res = opProperties.get(operationName);
		if (res == null) {
			res = zwNetAccess.getDefaultOperationMetaData(getDeviceClassInterface().getName(), operationName);
		}
		return (res == null) ? res : Collections.unmodifiableMap(res);
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getUIDPostfix() {
		return null;
	}

}
