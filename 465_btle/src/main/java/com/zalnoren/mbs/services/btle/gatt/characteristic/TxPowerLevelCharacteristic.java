package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT characteristic Tx Power Level Characteristic, as its provider offers it.
 */
public interface TxPowerLevelCharacteristic extends GattCharacteristic {

	/**
	 * Signed value in dBm; a Java byte holds it without conversion.
	 */
	byte getTxPowerLevel() throws GattException;
}
