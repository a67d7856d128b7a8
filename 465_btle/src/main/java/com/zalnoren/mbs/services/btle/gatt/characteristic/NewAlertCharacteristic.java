package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic New Alert Characteristic, as its provider offers it.
 */
public interface NewAlertCharacteristic extends GattCharacteristic {

	/**
	 * New alerts arrive only as notifications; enable them through this descriptor.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
