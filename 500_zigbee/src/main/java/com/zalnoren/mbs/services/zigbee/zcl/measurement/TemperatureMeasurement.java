/*
 * Holds the temperature measurement cluster id and its attribute ids 0 to 3 as int constants.
 */
package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.ProviderType;

/**
 * TemperatureMeasurement cluster
 *
 */
@ProviderType
public interface TemperatureMeasurement {

	/**
	 * TemperatureMeasurement id
	 */
	int ID = 0x0402;

	int MEASURED_VALUE = 0x0000;
	int MIN_MEASURED_VALUE = 0x0001;
	int MAX_MEASURED_VALUE = 0x0002;
	int TOLERANCE = 0x0003;

}
