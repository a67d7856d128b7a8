/*
 * Groups five access characteristics. Device name, privacy flag and reconnection address can be
 * read and written, while appearance and the preferred connection parameters can only be read.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AppearanceCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.DeviceNameCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PeripheralPrefConnParametersCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PeripheralPrivacyFlagCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ReconnectionAddressCharacteristic;

/**
 * The GATT service Generic Access, as its provider offers it.
 */
public interface GenericAccess extends GattService {

	DeviceNameCharacteristic getDeviceNameCharacteristic();

	AppearanceCharacteristic getAppearanceCharacteristic();

	PeripheralPrivacyFlagCharacteristic getPeripheralPrivacyFlagCharacteristic();

	/**
	 * The address is read and written as a String, not as a parsed type.
	 */
	ReconnectionAddressCharacteristic getReconnectionAddressCharacteristic();

	/**
	 * Its only call, getPeripheralPrefConnParams, returns a
	 * PeripheralPreferredConnectionParameters value.
	 */
	PeripheralPrefConnParametersCharacteristic getPeripheralPreferredConnectionParametersCharacteristic();
}
