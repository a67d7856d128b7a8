package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ImmediateAlertLevelCharacteristic;

/**
 * The GATT service Immediate Alert, as its provider offers it.
 */
public interface ImmediateAlert extends GattService {

	/**
	 * An alert level written here makes the device alert at once.
	 */
	ImmediateAlertLevelCharacteristic getImmediateAlertLevelCharacteristic();
}
