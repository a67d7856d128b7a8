/*
 * Holds the relative humidity cluster id and its attribute ids. LeafWetnessMeasurement and
 * SoilMoistureMeasurment extend it, inherit these ids and hide ID.
 */
package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.ProviderType;

/**
 * RelativeHumidityMeasurement
 *
 */
@ProviderType
public interface RelativeHumidityMeasurement {

	/**
	 * RelativeHumidityMeasurement id
	 */
	int ID = 0x0405;
	int MEASURED_VALUE = 0x0000;
	int MIN_MEASURED_VALUE = 0x0001;
	int MAX_MEASURED_VALUE = 0x0002;
	int TOLERANCE = 0x0003;

}
