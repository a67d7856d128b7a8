/*
 * Sends heart rate control point commands: setHeartRateControlPoint serialises the given
 * HeartRateControlPoint with getBytesData and passes the bytes to the inherited writeValue;
 * nothing is read back.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HeartRateControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.HeartRateControlPoint;

public class HeartRateControlPointCharacteristicImpl extends BaseCharacteristic
				implements HeartRateControlPointCharacteristic {
	public HeartRateControlPointCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public void setHeartRateControlPoint(HeartRateControlPoint operation)
					throws GattException {
		// A null operation throws NullPointerException here, before anything is written.
		byte[] v = operation.getBytesData();
		writeValue(v, true);
	}

	protected String getClassName() {
		return "HeartRateControlPointCharacteristic";
	}
}
