package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Model Number String Characteristic, as its provider offers it.
 */
public interface ModelNumberStringCharacteristic extends GattCharacteristic {

	/**
	 * Reads the model text from the device; a failure throws GattException.
	 */
	String getModelNumber() throws GattException;
}
