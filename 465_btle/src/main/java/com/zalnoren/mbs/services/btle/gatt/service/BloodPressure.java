/*
 * Groups the three characteristics of a blood pressure service. The two measurement ones expose
 * only a configuration descriptor.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BloodPressureFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BloodPressureMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.IntermediateCuffPressureCharacteristic;

/**
 * The GATT service Blood Pressure, as its provider offers it.
 */
public interface BloodPressure extends GattService {

	BloodPressureMeasurementCharacteristic getBloodPressureMeasurementCharacteristic();

	IntermediateCuffPressureCharacteristic getIntermediateCuffPressureCharacteristic();

	/**
	 * The only one of the three that reads a value, a BloodPressureFeature, and that read can
	 * throw GattException.
	 */
	BloodPressureFeatureCharacteristic getBloodPressureFeatureCharacteristic();
}
