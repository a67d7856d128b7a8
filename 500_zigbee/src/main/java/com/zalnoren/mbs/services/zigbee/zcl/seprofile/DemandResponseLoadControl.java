/*
 * Holds the load control cluster id and three groups of ids that each restart at zero.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * DemandResponseLoadControl cluster
 *
 */
@ProviderType
public interface DemandResponseLoadControl {

	/**
	 * LoadControl id
	 */
	int ID = 0x0701;

	int LOAD_CONTROL_EVENT = 0x0000;
	int CANCEL_LOAD_CONTROL_EVENT = 0x0001;
	int CANCEL_ALL_LOAD_CONTROL_EVENTS = 0x0002;

	/**
	 * These reuse 0x0000 to 0x0002 from the group above, so callers must know whether an attribute
	 * id or a command id is meant.
	 */
	int UTILITY_ENROLLMENT_GROUP = 0x0000;
	int START_RANDOMIZE_MINUTES = 0x0001;
	int STOP_RANDOMIZE_MINUTES = 0x0002;
	int DEVICE_CLASS_VALUE = 0x0003;

	int REPORT_EVENT_STATUS = 0x0000;
	int GET_SCHEDULED_EVENTS = 0x0001;

}
