/*
 * Event property keys for the device UID, name and tags, matching the strings DeviceAdmin uses for
 * its operation event arguments.
 */
package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.FunctionalItemEventConstants;

public interface DeviceEventConstants extends FunctionalItemEventConstants {
	final String PROPERTY_DEVICE_UID = "device.uid";
	final String PROPERTY_DEVICE_NAME = "device.name";
	final String PROPERTY_DEVICE_TAGS = "device.tags";
}
