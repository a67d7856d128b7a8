package com.zalnoren.mbs.services.da.rest.dm;

import org.osgi.annotation.versioning.ProviderType;

/** 
 * Field names of the base Device Management resource.
 */
@ProviderType
public interface DeviceManagementResourceFields {
	/**
	 * These values are the serialized element names of DeviceManagementResource.
	 */
	public static final String DEVICES = "devices";
	public static final String ADAPTERS = "adapters";
}
