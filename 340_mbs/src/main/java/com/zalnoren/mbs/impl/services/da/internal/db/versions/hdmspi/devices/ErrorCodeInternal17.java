/*
 * Nine error codes whose declaration order matches the integers 1 to 9 that HDMSpiUtility18 gives
 * them.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

public enum ErrorCodeInternal17 {
	
	DEVICE_NOT_ACCESSIBLE,
	DEVICE_BROKEN,
	DEVICE_DATA_INSUFFICIENT,
	DEVICE_COMMUNICATION_ERROR,
	NO_PROTOCOL_ADAPTER,
	IN_DUTY_CYCLE,
	CONFIGURATION_NOT_APPLIED,
	CONFIGURATION_NOT_VALID,
	DEVICE_REMOVED_LOCALLY;

}
