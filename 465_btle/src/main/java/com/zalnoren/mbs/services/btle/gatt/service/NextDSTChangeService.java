/*
 * Declares a GATT service contract with one getter, for the time-with-DST characteristic,
 * identified by its UUID constant.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TimeWithDSTCharacteristic;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface NextDSTChangeService extends GattService {
	
	static final String UUID = "1807";
	
	TimeWithDSTCharacteristic getTimeWithDSTCharacteristic();
	
}
