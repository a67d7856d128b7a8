/*
 * Names the event topics for a peripheral being added, removed, changing status or getting a new
 * descriptor, and the property keys for its status and error details.
 */
package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants for Peripheral topics and events properties.
 */
@ProviderType
public interface PeripheralEventConstants
{
	public static final String TOPIC_PERIPHERAL_REMOVED = "com/zalnoren/mbs/services/peripheral/PeripheralEvent/REMOVED";
	public static final String TOPIC_PERIPHERAL_ADDED = "com/zalnoren/mbs/services/peripheral/PeripheralEvent/ADDED";
	public static final String TOPIC_PERIPHERAL_STATUS_UPDATED = "com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED";
	public static final String TOPIC_PERIPHERAL_DESCRIPTOR_UPDATED = "com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED";

	/**
	 * These keys use the peripheral prefix, which keeps them apart from the peripheral.driver keys
	 * used by driver events.
	 */
	public static final String PROPERTY_PERIPHERAL_STATUS = "peripheral.status";
	public static final String PROPERTY_PERIPHERAL_ERROR_CODE = "peripheral.error.code";
	public static final String PROPERTY_PERIPHERAL_ERROR_MESSAGE = "peripheral.error.message";
}
