package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Intermediate Cuff Pressure Characteristic, as its provider offers it.
 */
public interface IntermediateCuffPressureCharacteristic extends GattCharacteristic {

	/**
	 * Readings arrive only as notifications; enable them through this descriptor first.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
