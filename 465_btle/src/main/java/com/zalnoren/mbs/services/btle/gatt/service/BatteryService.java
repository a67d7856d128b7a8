package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BatteryLevelCharacteristic;

/**
 * The GATT service Battery Service, as its provider offers it.
 */
public interface BatteryService extends GattService {

	BatteryLevelCharacteristic getBatteryLevelCharacteristic();

	/**
	 * Returns every Battery Level characteristic of the service, for a service that offers more
	 * than one instance.
	 */
	BatteryLevelCharacteristic[] getBatteryLevelCharacteristics();
}
