/*
 * Reads the peripheral preferred connection parameters: the raw bytes from the inherited getValue
 * are wrapped in a new PeripheralPreferredConnectionParameters object on each call, and the class
 * offers no setter.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PeripheralPrefConnParametersCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.PeripheralPreferredConnectionParameters;

public class PeripheralPrefConnParametersCharacteristicImpl extends
				BaseCharacteristic implements PeripheralPrefConnParametersCharacteristic {
	public PeripheralPrefConnParametersCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public PeripheralPreferredConnectionParameters getPeripheralPrefConnParams() throws GattException {
		byte[] v = getValue(true);
		// A null read becomes eight zero bytes, so the parameters object is always built from an
		// eight-byte array.
		if (v == null) {
			v = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
		}
		PeripheralPreferredConnectionParameters ppcp = new PeripheralPreferredConnectionParameters(v);
		return ppcp;
	}

	protected String getClassName() {
		return "PeripheralPrefConnParametersCharacteristic";
	}
}
