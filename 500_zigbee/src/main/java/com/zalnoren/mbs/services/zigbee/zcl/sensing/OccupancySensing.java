/*
 * Holds the occupancy sensing cluster id and its attribute ids as int constants.
 */
package com.zalnoren.mbs.services.zigbee.zcl.sensing;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Occupancy Sensing Cluster
 *
 */
@ProviderType
public interface OccupancySensing {

	/**
	 * OccupancySensing id
	 */
	int ID = 0x0406;

	int OCCUPANCY = 0x0000;
	int OCCUPANCY_SENSOR_TYPE = 0x0001;
	/**
	 * PIR ids sit at 0x001x and ultrasonic ids at 0x002x. Each group has the same three slots: two
	 * delays and a threshold.
	 */
	int PIR_OCCUPIED_TO_UNOCCUPIED_DELAY = 0x0010;
	int PIR_UNOCCUPIED_TO_OCCUPIED_DELAY = 0x0011;
	int PIR_UNOCCUPIED_TO_OCCUPIED_THRESHOLD = 0x0012;
	int ULTRA_SONIC_OCCUPIED_TO_UNOCCUPIED_DELAY = 0x0020;
	int ULTRA_SONIC_UNOCCUPIED_TO_OCCUPIED_DELAY = 0x0021;
	int ULTRA_SONIC_UNOCCUPIED_TO_OCCUPIED_THRESHOLD = 0x0022;

}
