package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.LinkLossAlertLevelCharacteristic;

/**
 * The GATT service Link Loss, as its provider offers it.
 */
public interface LinkLoss extends GattService {

	/**
	 * The alert level the device uses when the link to the client is lost.
	 */
	LinkLossAlertLevelCharacteristic getLinkLossAlertLevelCharacteristic();
}
