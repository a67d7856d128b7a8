/*
 * Holds the pressure measurement cluster id and its attribute ids as int constants.
 */
package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.ProviderType;

/**
 * PressureMeasurement cluster
 *
 */
@ProviderType
public interface PressureMeasurement {

	/**
	 * PressureMeasurement id
	 */
	int ID = 0x0403;

	int MEASURED_VALUE = 0x0000;
	int MIN_MEASURED_VALUE = 0x0001;
	int MAX_MEASURED_VALUE = 0x0002;
	int TOLERANCE = 0x0003;
	/**
	 * The scaled set starts at 0x0010 and mirrors ids 0 to 3, with SCALE at 0x0014.
	 */
	int SCALED_VALUE = 0x0010;
	int MIN_SCALED_VALUE = 0x0011;
	int MAX_SCALED_VALUE = 0x0012;
	int SCALED_TOLERANCE = 0x0013;
	int SCALE = 0x0014;

}
