/*
 * Holds the illuminance measurement cluster id and its attribute ids, with ids 0 to 3 followed by
 * a sensor type at 4.
 */
package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IlluminanceMeasurement cluster
 *
 */
@ProviderType
public interface IlluminanceMeasurement {

	/**
	 * IlluminanceMeasurement id
	 */
	int ID = 0x0400;

	int MEASURED_VALUE = 0x0000;
	int MIN_MEASURED_VALUE = 0x0001;
	int MAX_MEASURED_VALUE = 0x0002;
	int TOLERANCE = 0x0003;
	int LIGHT_SENSOR_TYPE = 0x0004;

}
