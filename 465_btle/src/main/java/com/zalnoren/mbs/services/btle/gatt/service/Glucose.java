/*
 * Groups a glucose service's four characteristics. Two measurement streams expose only
 * configuration descriptors, a feature characteristic reads a value, and a record access control
 * point answers requests.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseMeasurementContextCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RecordAccessControlPointCharacteristic;

/**
 * The GATT service Glucose, as its provider offers it.
 */
public interface Glucose extends GattService {

	GlucoseMeasurementCharacteristic getGlucoseMeasurementCharacteristic();

	GlucoseMeasurementContextCharacteristic getGlucoseMeasurementContextCharacteristic();

	GlucoseFeatureCharacteristic getGlucoseFeatureCharacteristic();

	/**
	 * The only one of the four that both takes requests and carries a configuration descriptor.
	 */
	RecordAccessControlPointCharacteristic getRecordAccessControlPointCharacteristic();
}
