package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.GlucoseFeature;

/**
 * The GATT characteristic Glucose Feature Characteristic, as its provider offers it.
 */
public interface GlucoseFeatureCharacteristic extends GattCharacteristic {

	/**
	 * Reads the meter's supported-feature flags; a failed read throws GattException.
	 */
	GlucoseFeature getGlucoseFeature() throws GattException;
}
