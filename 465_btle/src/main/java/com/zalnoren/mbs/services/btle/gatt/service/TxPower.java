/*
 * Declares a GATT service contract with a single getter for its TxPowerLevelCharacteristic,
 * identified by its UUID constant.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TxPowerLevelCharacteristic;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface TxPower extends GattService {
	
	static final String UUID = "1804";
	
	TxPowerLevelCharacteristic getTxPowerLevelCharacteristic();
}
