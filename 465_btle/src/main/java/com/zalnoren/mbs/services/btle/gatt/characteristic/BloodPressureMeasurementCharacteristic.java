package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Blood Pressure Measurement Characteristic, as its provider offers it.
 */
public interface BloodPressureMeasurementCharacteristic extends GattCharacteristic {

	/**
	 * Measurements arrive as indications, so enable them through this descriptor before values
	 * come in.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
