package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.ProviderType;

/**
 * LeafWetnessMeasurement cluster
 *
 */
@ProviderType
public interface LeafWetnessMeasurement extends RelativeHumidityMeasurement {

	/**
	 * LeafWetnessMeasurement id
	 */
	int ID = 0x0407;

}
