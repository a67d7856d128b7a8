package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.PeripheralPreferredConnectionParameters;

/**
 * The GATT characteristic Peripheral Pref Conn Parameters Characteristic, as its provider offers it.
 */
public interface PeripheralPrefConnParametersCharacteristic extends GattCharacteristic {

	/**
	 * Reads the connection parameters the peripheral prefers; a failed read throws GattException.
	 */
	PeripheralPreferredConnectionParameters getPeripheralPrefConnParams() throws GattException;
}
