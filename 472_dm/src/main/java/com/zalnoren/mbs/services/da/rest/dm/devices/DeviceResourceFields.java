/*
 * Element names for the fields of a device resource; DEVICE also names the required device element
 * wrapped inside each postponed delete resource.
 */
package com.zalnoren.mbs.services.da.rest.dm.devices;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Field names of a device resource.
 */
@ProviderType
public interface DeviceResourceFields {
	public static final String ADAPTER = "adapter";
	public static final String TIME_CREATED = "timeCreated";
	public static final String STATUS = "status";
	public static final String ERROR = "error";
	public static final String ERROR_CODE = "code";
	public static final String ERROR_MESSAGE = "message";
	public static final String ATTRIBUTES = "attributes";
	public static final String ITEMS = "items";
	public static final String DEVICE = "device";
}
