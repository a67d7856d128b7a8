package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Serial Number String Characteristic, as its provider offers it.
 */
public interface SerialNumberStringCharacteristic extends GattCharacteristic {

	/**
	 * Reads the serial number text from the device; a failure throws GattException.
	 */
	String getSerialNumber() throws GattException;
}
