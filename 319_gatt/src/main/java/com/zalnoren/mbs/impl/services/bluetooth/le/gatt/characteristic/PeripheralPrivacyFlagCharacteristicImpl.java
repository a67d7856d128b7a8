/*
 * Reads and writes the peripheral privacy flag as a one-byte boolean: the getter reads true for
 * any nonzero first byte, and the setter writes 0x01 or 0x00 through the inherited writeValue.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PeripheralPrivacyFlagCharacteristic;

public class PeripheralPrivacyFlagCharacteristicImpl extends BaseCharacteristic
				implements PeripheralPrivacyFlagCharacteristic {
	public PeripheralPrivacyFlagCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public boolean getPeripheralPrivacyFlag() throws GattException {
		byte[] v = getValue(true);
		// Short-circuit evaluation keeps a null value from being indexed, so null reads as false;
		// bytes after the first are ignored.
		return v != null && v[0] != 0;
	}

	
	public void setPeripheralPrivacyFlag(boolean on) throws GattException {
		byte[] v = new byte[1];
		v[0] = (byte)(on ? 0x01 : 0x00);
		writeValue(v, true);
	}

	protected String getClassName() {
		return "PeripheralPrivacyFlagCharacteristic";
	}
}
