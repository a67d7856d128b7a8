/*
 * Reads the serial number string characteristic and turns its bytes into a UTF-8 string with
 * Utils.bytesToUTF8String.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Utils;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SerialNumberStringCharacteristic;

public class SerialNumberStringCharacteristicImpl extends BaseCharacteristic
		implements SerialNumberStringCharacteristic {
	public SerialNumberStringCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public String getSerialNumber() throws GattException {
		// Unlike the parsed characteristics, no default is substituted here, so a null read
		// reaches the converter unchanged.
		byte[] value = getValue(true);
		return Utils.bytesToUTF8String(value);
	}

	@Override
	protected String getClassName() {
		return SerialNumberStringCharacteristic.class.getSimpleName();
	}

}
