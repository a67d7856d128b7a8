package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Firmware Revision String Characteristic, as its provider offers it.
 */
public interface FirmwareRevisionStringCharacteristic extends GattCharacteristic {

	/**
	 * Reads the revision text from the device; a failure throws GattException.
	 */
	String getFirmwareRevision() throws GattException;
}
