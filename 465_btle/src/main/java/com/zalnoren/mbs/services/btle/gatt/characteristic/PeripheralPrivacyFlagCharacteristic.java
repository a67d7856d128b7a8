package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Peripheral Privacy Flag Characteristic, as its provider offers it.
 */
public interface PeripheralPrivacyFlagCharacteristic extends GattCharacteristic {

	boolean getPeripheralPrivacyFlag() throws GattException;

	/**
	 * Writes the flag to the device, where true turns privacy on; a failure throws GattException.
	 */
	void setPeripheralPrivacyFlag(boolean on) throws GattException;
}
