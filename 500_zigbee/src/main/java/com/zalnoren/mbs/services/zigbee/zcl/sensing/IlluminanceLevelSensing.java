/*
 * Holds the illuminance level sensing cluster id and its attribute ids, with the target level at
 * 0x0010.
 */
package com.zalnoren.mbs.services.zigbee.zcl.sensing;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IlluminanceLevelSensing Cluster
 *
 */
@ProviderType
public interface IlluminanceLevelSensing {

	/**
	 * IlluminanceLevelSensing id
	 */
	int ID = 0x0401;

	int LEVEL_STATUS = 0x0000;
	int LIGHT_SENSOR_TYPE = 0x0001;
	int ILLUMINANCE_TARGET_LEVEL = 0x0010;

}
