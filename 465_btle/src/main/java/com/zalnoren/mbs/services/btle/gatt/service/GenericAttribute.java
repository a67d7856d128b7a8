package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ServiceChangedCharacteristic;

/**
 * The GATT service Generic Attribute, as its provider offers it.
 */
public interface GenericAttribute extends GattService {

	/**
	 * Indicates the handle range of services that changed on the server.
	 */
	ServiceChangedCharacteristic getServiceChangedCharacteristic();
}
