package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Glucose Measurement Context Characteristic, as its provider offers it.
 */
public interface GlucoseMeasurementContextCharacteristic extends GattCharacteristic {

	/**
	 * Context records come only as notifications; enable them here before requesting records.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
