/*
 * Holds the IAS Zone cluster id, its attribute ids and its command ids for both directions as int
 * constants.
 */
package com.zalnoren.mbs.services.zigbee.zcl.security;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IASZone cluster
 *
 */
@ProviderType
public interface IASZone {

	int ID = 0x0500;

	int ZONE_STATE = 0x0000;
	int ZONE_TYPE = 0x0001;
	int ZONE_STATUS = 0x0002;
	int IAS_CIE_ADDRESS = 0x0010;
	int ZONE_ID = 0x0011;
	int NUMBER_OF_ZONE_SENSITIVITY_LEVELS_SUPPORTED = 0x0012;
	int CURRENT_ZONE_SENSITIVITY_LEVEL = 0x0013;

	int ZONE_ENROLL_RSP = 0x00;
	int INITIATE_NORMAL_OPERATION_MODE = 0x01;
	int INITIATE_TEST_MODE = 0x02;

	/**
	 * These ids reuse 0x00 and 0x01 from the set above, so the command direction must be checked
	 * when matching.
	 */
	int ZONE_STATUS_CHANGE_NOTIFICATION = 0x00;
	int ZONE_STATUS_REQUEST = 0x01;

	int ZONE_ENROLL_REQ = 0x01;

}
