/*
 * Declares a GATT service contract for running speed and cadence data, exposing four
 * characteristics: measurement, feature, sensor location and control point.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RSCFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RSCMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SCControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SensorLocationCharacteristic;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface RunningSpeedAndCadence extends GattService {
	
	/**
	 * Like the other service interfaces here, the UUID is held as a string of four hexadecimal
	 * digits.
	 */
	static final String UUID = "1814";
	
	RSCMeasurementCharacteristic getRSCMeasurementCharacteristic();
	
	RSCFeatureCharacteristic getRSCFeatureCharacteristic();
	
	SensorLocationCharacteristic getSensorLocationCharacteristic();
	
	SCControlPointCharacteristic getSCControlPointCharacteristic();
}
