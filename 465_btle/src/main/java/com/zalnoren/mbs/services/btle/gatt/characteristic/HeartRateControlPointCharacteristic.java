package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.HeartRateControlPoint;

/**
 * The GATT characteristic Heart Rate Control Point Characteristic, as its provider offers it.
 */
public interface HeartRateControlPointCharacteristic extends GattCharacteristic {

	/**
	 * Writes the given operation to the control point; a failed write throws GattException.
	 */
	void setHeartRateControlPoint(HeartRateControlPoint operation) throws GattException;
}
