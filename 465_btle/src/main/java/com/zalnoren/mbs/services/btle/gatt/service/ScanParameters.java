/*
 * Declares a GATT service contract with getters for the scan interval window characteristic and
 * the scan refresh characteristic, identified by its UUID constant.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ScanIntervalWindowCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ScanRefreshCharacteristic;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ScanParameters extends GattService {
	
	static final String UUID = "1813";
	
	ScanIntervalWindowCharacteristic getScanIntervalWindowCharacteristic();
	
	ScanRefreshCharacteristic getScanRefreshCharacteristic();
}
