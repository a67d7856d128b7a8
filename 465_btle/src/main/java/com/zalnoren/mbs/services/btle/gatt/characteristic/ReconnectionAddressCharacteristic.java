package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Reconnection Address Characteristic, as its provider offers it.
 */
public interface ReconnectionAddressCharacteristic extends GattCharacteristic {

	String getReconnectionAddress() throws GattException;

	/**
	 * Writes the reconnection address to the device; a failed write throws GattException.
	 */
	void setReconnectionAddress(String address) throws GattException;
}
