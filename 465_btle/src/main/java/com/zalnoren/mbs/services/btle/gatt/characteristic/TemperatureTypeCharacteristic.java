package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.TemperatureType;

/**
 * The GATT characteristic Temperature Type Characteristic, as its provider offers it.
 */
public interface TemperatureTypeCharacteristic extends GattCharacteristic {

	/**
	 * Reads where the temperature is taken; a failed read throws GattException.
	 */
	TemperatureType getTemperatureType() throws GattException;
}
