package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Scan Refresh Characteristic, as its provider offers it.
 */
public interface ScanRefreshCharacteristic extends GattCharacteristic {

	/**
	 * Refresh requests arrive as notifications; enable them through this descriptor to receive
	 * them.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
