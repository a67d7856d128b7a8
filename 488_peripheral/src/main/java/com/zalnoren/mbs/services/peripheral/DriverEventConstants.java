/*
 * Names the event topics and event property keys for driver status changes and operation progress;
 * senders and receivers must use these exact strings.
 */
package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines the driver events and related meta-data.
 */

@ProviderType
public interface DriverEventConstants
{
	public static final String TOPIC_DRIVER_STATUS_UPDATED = "com/zalnoren/mbs/services/peripheral/DriverEvent/STATUS_UPDATED";
	public static final String TOPIC_DRIVER_OPERATION_PROGRESS = "com/zalnoren/mbs/services/peripheral/DriverEvent/PROGRESS";

	/**
	 * This key uses the plural peripherals prefix, unlike the singular peripheral.driver prefix of
	 * the other keys.
	 */
	public static final String PROPERTY_UIDS = "peripherals.uids";
	public static final String PROPERTY_DRIVER_OPERATION = "peripheral.driver.operation";
	public static final String PROPERTY_DRIVER_OPERATION_PROGRESS_VALUE = "peripheral.driver.operation.progress.value";
	public static final String PROPERTY_DRIVER_STATUS = "peripheral.driver.status";
	public static final String PROPERTY_DRIVER_ERROR_CODE = "peripheral.driver.error.code";
	public static final String PROPERTY_DRIVER_ERROR_MESSAGE = "peripheral.driver.error.message";
}
