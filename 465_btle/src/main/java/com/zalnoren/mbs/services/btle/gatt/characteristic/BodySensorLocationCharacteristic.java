package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.BodySensorLocation;

/**
 * The GATT characteristic Body Sensor Location Characteristic, as its provider offers it.
 */
public interface BodySensorLocationCharacteristic extends GattCharacteristic {

	/**
	 * Reads where on the body the sensor sits; a failed read throws GattException.
	 */
	BodySensorLocation getBodySensorLocation() throws GattException;
}
