package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.ProviderType;

/**
 * SoilMoistureMeasurment cluster
 *
 */
@ProviderType
public interface SoilMoistureMeasurment extends RelativeHumidityMeasurement {

	/**
	 * SoilMoistureMeasurment id
	 */
	int ID = 0x0408;

}
