package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Manufacturer Name String Characteristic, as its provider offers it.
 */
public interface ManufacturerNameStringCharacteristic extends GattCharacteristic {

	/**
	 * Reads the name text from the device; a failure throws GattException.
	 */
	String getManufacturerName() throws GattException;
}
