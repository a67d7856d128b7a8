package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Device Name Characteristic, as its provider offers it.
 */
public interface DeviceNameCharacteristic extends GattCharacteristic {

	String getDeviceName() throws GattException;

	/**
	 * Writes the name to the device; a refused write throws GattException.
	 */
	void setDeviceName(String name) throws GattException;
}
