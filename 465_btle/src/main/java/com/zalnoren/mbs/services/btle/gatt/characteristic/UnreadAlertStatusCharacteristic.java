package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Unread Alert Status Characteristic, as its provider offers it.
 */
public interface UnreadAlertStatusCharacteristic extends GattCharacteristic {

	/**
	 * Returns the descriptor whose 16-bit value switches notifications (bit 0) and indications
	 * (bit 1) of this characteristic.
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
