/*
 * Reads the PnP ID characteristic by building a new PnPID object from the raw bytes returned by
 * the inherited getValue.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PnPIDCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.PnPID;

public class PnPIDCharacteristicImpl extends BaseCharacteristic
				implements PnPIDCharacteristic {
	public PnPIDCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public PnPID getPnPID() throws GattException {
		byte[] v = getValue(true);
		// A null read becomes seven zero bytes before construction.
		if (v == null)
			v = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
		PnPID id = new PnPID(v);
		return id;
	}

	protected String getClassName() {
		return "PnPIDCharacteristic";
	}
}
