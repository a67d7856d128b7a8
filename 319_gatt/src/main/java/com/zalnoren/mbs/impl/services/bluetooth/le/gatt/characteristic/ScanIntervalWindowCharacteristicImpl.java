/*
 * Write-only wrapper for the scan interval window characteristic: setScanItervalWindow serializes
 * the given value with getBytesData and writes those bytes, with no read-back and no result.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ScanIntervalWindowCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.ScanIntervalWindow;

/**
 * This class contains the implementation of
 * {@link ScanIntervalWindowCharacteristic} characteristic.
 * 
 */
public class ScanIntervalWindowCharacteristicImpl extends BaseCharacteristic
		implements ScanIntervalWindowCharacteristic {
	public ScanIntervalWindowCharacteristicImpl(GattCharacteristic characteristic) {
		super(characteristic);
	}

	@Override
	protected String getClassName() {
		return ScanIntervalWindowCharacteristic.class.getSimpleName();
	}

	public void setScanItervalWindow(ScanIntervalWindow operation)
			throws GattException {
		// A null argument fails here with NullPointerException before any write is attempted.
		byte[] value = operation.getBytesData();
		writeValue(value, true);
	}
}
