/*
 * Reads the manufacturer name characteristic as text by decoding the bytes from the inherited
 * getValue with Utils.bytesToUTF8String; null handling is left to that helper.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Utils;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ManufacturerNameStringCharacteristic;

public class ManufacturerNameStringCharacteristicImpl extends BaseCharacteristic
				implements ManufacturerNameStringCharacteristic {
	public ManufacturerNameStringCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public String getManufacturerName() throws GattException {
		byte[] v = getValue(true);
		return Utils.bytesToUTF8String(v);
	}

	/**
	 * The returned name matches the implemented interface rather than this class.
	 */
	protected String getClassName() {
		return "ManufacturerNameStringCharacteristic";
	}
}
