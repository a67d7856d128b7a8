/*
 * Declares a GATT service contract with two getters, one for the time update control point
 * characteristic and one for the time update state characteristic, under its UUID constant.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TimeUpdateControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TimeUpdateStateCharacteristic;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ReferenceTimeUpdateService extends GattService {
	
	static final String UUID = "1806";
	
	TimeUpdateControlPointCharacteristic getTimeUpdateControlPointCharacterisitc();
	
	TimeUpdateStateCharacteristic getTimeUpdateStateCharacteristic();
}
