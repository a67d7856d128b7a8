package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.SystemID;

/**
 * The GATT characteristic System I D Characteristic, as its provider offers it.
 */
public interface SystemIDCharacteristic extends GattCharacteristic {

	/**
	 * Reads the system identifier from the device; a failed read throws GattException.
	 */
	SystemID getSystemID() throws GattException;
}
