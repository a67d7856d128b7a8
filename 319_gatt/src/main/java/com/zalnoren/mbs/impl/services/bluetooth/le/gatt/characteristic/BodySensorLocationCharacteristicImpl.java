/*
 * Reads one unsigned byte from the characteristic, after the read-property check, and maps it to a
 * BodySensorLocation through BodySensorLocation.getBodySensorLocation.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BodySensorLocationCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.BodySensorLocation;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class BodySensorLocationCharacteristicImpl extends BaseCharacteristic
		implements
		BodySensorLocationCharacteristic {

	public BodySensorLocationCharacteristicImpl(GattCharacteristic characteristic
			) {
		super(characteristic);
	}

	public BodySensorLocation getBodySensorLocation() throws GattException {
		byte[] value = getValue(true);
		// A null value is treated as a single zero byte, so the location lookup receives 0 instead
		// of failing on a missing array.
		if(value == null)
			value = new byte[]{0};
		
		// 17 = unsigned 8-bit format
		short shortValue = (short)BtUtils.characteristicGetIntValue(value , 17, 0);
		
		return BodySensorLocation.getBodySensorLocation(shortValue);
	}

	@Override
	protected String getClassName() {
		return "BodySensorLocationCharacteristic";
	}

}
