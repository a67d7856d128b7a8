/*
 * Reads the one-byte temperature type characteristic and maps its first byte to a TemperatureType
 * via TemperatureType.getTemperatureType.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TemperatureTypeCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.TemperatureType;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class TemperatureTypeCharacteristicImpl extends BaseCharacteristic
		implements TemperatureTypeCharacteristic {
	public TemperatureTypeCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);

	}

	public TemperatureType getTemperatureType() throws GattException {
		byte[] value = getValue(true);
		// A null read becomes a single zero byte, so the lookup then runs with 0.
		if (value == null) {
			value = new byte[] { 0x00 };
		}
		// 17 = unsigned 8-bit format
		short shortValue = (short) BtUtils.characteristicGetIntValue(value,
				17, 0);
		// The int result is narrowed to short, and a value from 0 to 255 keeps its value; for
		// example, a first byte of 0x02 is looked up as 2.
		return TemperatureType.getTemperatureType(shortValue);
	}

	@Override
	protected String getClassName() {
		return TemperatureTypeCharacteristic.class.getSimpleName();
	}

}
