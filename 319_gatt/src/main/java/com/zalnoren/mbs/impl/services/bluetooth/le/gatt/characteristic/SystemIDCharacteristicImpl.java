/*
 * Reads the system ID characteristic and wraps its bytes in a SystemID object.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SystemIDCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.SystemID;

public class SystemIDCharacteristicImpl extends BaseCharacteristic implements
		SystemIDCharacteristic {
	public SystemIDCharacteristicImpl(GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public SystemID getSystemID() throws GattException {
		byte[] value = getValue(true);
		// A null read is replaced by eight zero bytes so the SystemID constructor always gets an
		// array; any non-null result, whatever its length, is passed on as is.
		if (value == null) {
			value = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00 };
		}

		SystemID systemID = new SystemID(value);
		return systemID;
	}

	@Override
	protected String getClassName() {
		return SystemIDCharacteristic.class.getSimpleName();
	}

}
