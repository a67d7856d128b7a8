/*
 * Groups four thermometer characteristics: two temperature streams that expose only configuration
 * descriptors, a readable temperature type, and a measurement interval that can be read and
 * written and whose valid range is readable through a descriptor.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.IntermediateTemperatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.MeasurementIntervalCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TemperatureMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TemperatureTypeCharacteristic;

/**
 * The GATT service Health Thermometer, as its provider offers it.
 */
public interface HealthThermometer extends GattService {

	TemperatureMeasurementCharacteristic getTemperatureMeasurementCharacteristic();

	TemperatureTypeCharacteristic getTemperatureTypeCharacteristic();

	IntermediateTemperatureCharacteristic getIntermediateTemperatureCharacteristic();

	/**
	 * The only one of the four with a setter; its parameter name gives the interval in seconds.
	 */
	MeasurementIntervalCharacteristic getMeasurementIntervalCharacteristic();
}
