package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.BloodPressureFeature;

/**
 * The GATT characteristic Blood Pressure Feature Characteristic, as its provider offers it.
 */
public interface BloodPressureFeatureCharacteristic extends GattCharacteristic {

	/**
	 * Reads the supported-feature flags from the device; a failed read throws GattException.
	 */
	BloodPressureFeature getBloodPressureFeature() throws GattException;
}
