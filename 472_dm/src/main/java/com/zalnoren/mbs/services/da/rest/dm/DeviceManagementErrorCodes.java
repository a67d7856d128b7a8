/*
 * Numeric error codes of the device management API, all between 50100 and 50141. They are neither
 * contiguous nor in declaration order; for example, DEVICE_MANAGEMENT_ERROR (50130) comes before
 * DEVICE_NOT_FOUND (50101).
 */
package com.zalnoren.mbs.services.da.rest.dm;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface DeviceManagementErrorCodes {
	public static final int DEVICES_MANAGEMENT_SERVICE_UNAVAILABLE = 50100;
	public static final int DEVICE_MANAGEMENT_ERROR = 50130;
	public static final int DEVICE_NOT_FOUND = 50101;
	public static final int ILLEGAL_DEVICE_IDENTIFIER = 50103;
	public static final int ILLEGAL_DEVICE_REPRESENTATION = 50105;
	public static final int ILLEGAL_DEVICE_NAME = 50106;	
	public static final int ILLEGAL_DEVICE_TAGS = 50107;
	public static final int ILLEGAL_REMOVE_OPERATION_ARGUMENT = 50122;
	public static final int ADAPTER_NOT_FOUND = 50140;
	public static final int ILLEGAL_ADAPTER_NAME = 50141;
}
