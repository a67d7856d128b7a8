package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Hardware Revision String Characteristic, as its provider offers it.
 */
public interface HardwareRevisionStringCharacteristic extends GattCharacteristic {

	/**
	 * Reads the revision text from the device; a failure throws GattException.
	 */
	String getHardwareRevision() throws GattException;
}
