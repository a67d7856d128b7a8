/*
 * Reads the TX power level characteristic and returns its first byte as a signed value.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TxPowerLevelCharacteristic;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class contains the implementation of
 * {@link TxPowerLevelCharacteristic} characteristic.
 * 
 */
public class TxPowerLevelCharacteristicImpl extends BaseCharacteristic
		implements TxPowerLevelCharacteristic {
	public TxPowerLevelCharacteristicImpl(GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	@Override
	protected String getClassName() {
		return TxPowerLevelCharacteristic.class.getSimpleName();
	}

	public byte getTxPowerLevel() throws GattException {
		byte[] value = getValue(true);
		// A null read falls back to one zero byte, giving 0. The helper's int is cast back to
		// byte, which keeps any result from -128 to 127, so a stored 0xF6 read as -10 returns -10.
		if (value == null) {
			value = new byte[] { 0x00 };
		}
		// 33 = signed 8-bit format
		return (byte) BtUtils.characteristicGetIntValue(value,
				33, 0);
	}
}
