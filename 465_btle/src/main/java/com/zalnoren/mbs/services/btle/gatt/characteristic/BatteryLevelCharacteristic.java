/*
 * Describes a battery level characteristic that hands out two descriptor objects and reads its own
 * value as a short. Only the value read declares GattException.
 */
package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.CharacteristicPresentationFormatDescriptor;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * The GATT characteristic Battery Level Characteristic, as its provider offers it.
 */
public interface BatteryLevelCharacteristic extends GattCharacteristic {

	/**
	 * Returned without a checked exception; reading the format itself goes through the
	 * descriptor's getter, which can throw GattException.
	 */
	CharacteristicPresentationFormatDescriptor getCharacteristicPresentationFormatDescriptor();

	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();

	short getBatteryLevel() throws GattException;
}
