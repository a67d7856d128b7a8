package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Heart Rate Measurement Characteristic, as its provider offers it.
 */
public interface HeartRateMeasurementCharacteristic extends GattCharacteristic {

	/**
	 * Measurements come only as notifications, so enable them through this descriptor first.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
