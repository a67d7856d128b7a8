/*
 * Describes a device class for the HDM SPI by holding the class name, an optional type string,
 * property and operation names, and per-name metadata maps. The shorter constructors funnel into
 * the six-argument one. That constructor treats empty name arrays as null, rejects a class with
 * neither kind of name, and drops metadata for any side without names.
 */
package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter which implements DeviceClassObject.
 */
public class DeviceClassInfo implements
		DeviceClassObjectSpi {

	/**
	 * Package-visible so DeviceItemInfo can run its reflective name lookups through doPrivileged.
	 */
	final static SecurityUtil SECURITY = new SecurityUtil(false);

	/**
	 * Shared read-only fallbacks, so the metadata getters can call get without a null check and
	 * return null for every name.
	 */
	private final static Map<String, Map<String, Object>> EMPTY_PROPERTIES = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>());
	private final static Map<String, Map<String, String>> EMPTY_OPERATIONS = Collections.unmodifiableMap(new HashMap<String, Map<String, String>>());

	private final Class<?> deviceClass;
	private final String deviceClassType;
	private final String type;
	private final String[] propertyNames;
	private final String[] operationNames;

	private final Map<String, Map<String, Object>> propertyMetaData;
	private final Map<String, Map<String, String>> operationMetaData;

	public DeviceClassInfo(final Class<?> deviceClass, final Object type,
			final String[] propertyNames, final String[] operationNames) {
		this(deviceClass, type, propertyNames, operationNames, null,
				null);
	}

	public DeviceClassInfo(final Class<?> deviceClass, final Object type,
			final String[] propertyNames, final String[] operationNames,
			final Map<String, Map<String, Object>> propertyMetaData,
			final Map<String, Map<String, String>> operationMetaData) {
		// empty arrays are treated as not configured
		if (propertyNames != null && propertyNames.length > 0) {
			this.propertyNames = propertyNames;
		} else {
			this.propertyNames = null;
		}
		if (operationNames != null && operationNames.length > 0) {
			this.operationNames = operationNames;
		} else {
			this.operationNames = null;
		}
		// After normalising, at least one of the two name arrays must be non-null; for example,
		// passing new String[0] and null throws here.
		if (this.propertyNames == null && this.operationNames == null) {
			throw new IllegalArgumentException("Invalid device class configuration: no properties/operations configured");
		}

		this.deviceClass = deviceClass;
		// deviceClass must not be null: getName would throw a NullPointerException even after the
		// name checks passed.
		this.deviceClassType = deviceClass.getName();
		this.type = type != null ? type.toString() : null;
		// Metadata is kept only when the matching names exist; for example, operation metadata
		// with no operation names falls back to EMPTY_OPERATIONS.
		this.propertyMetaData = (propertyMetaData != null && this.propertyNames != null) ? propertyMetaData
				: EMPTY_PROPERTIES;
		this.operationMetaData = (operationMetaData != null && this.operationNames != null) ? operationMetaData
				: EMPTY_OPERATIONS;
	}

	/**
	 * Re-runs the full constructor on the source's fields, so the copy shares the same arrays and
	 * maps rather than cloning them.
	 */
	DeviceClassInfo(DeviceClassInfo deviceClassInfo) {
		this(deviceClassInfo.deviceClass, deviceClassInfo.type, deviceClassInfo.propertyNames, deviceClassInfo.operationNames,
				deviceClassInfo.propertyMetaData, deviceClassInfo.operationMetaData);
	}

	public final String getDeviceClass() {
		return deviceClassType;
	}

	/**
	 * Returns the internal array, or null when no properties were configured.
	 */
	public final String[] getPropertyNames() {
		return propertyNames;
	}

	public final String[] getOperationNames() {
		return operationNames;
	}

	/**
	 * Yields 0 for every property name, whatever is passed.
	 */
	public final long getDefaultPollingInterval(String property) {
		return 0L;
	}

	public Map<String, Object> getPropertyMetaData(String name) {
		return this.propertyMetaData.get(name);
	}

	public Map<String, String> getOperationMetaData(String name) {
		return this.operationMetaData.get(name);
	}

	public String getType() {
		return type;
	}

}
