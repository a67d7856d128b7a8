/*
 * Reads the software revision string characteristic and converts its bytes to text with
 * Utils.bytesToUTF8String, the same path the serial number reader uses.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Utils;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SoftwareRevisionStringCharacteristic;

/**
 * This class contains the implementation of
 * {@link SoftwareRevisionStringCharacteristic} characteristic.
 * 
 * 
 */
public class SoftwareRevisionStringCharacteristicImpl extends
		BaseCharacteristic implements SoftwareRevisionStringCharacteristic {

	public SoftwareRevisionStringCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public String getSoftwareRevision() throws GattException {
		// The raw read result, including null, is passed straight to the converter with no
		// fallback value.
		byte[] value = getValue(true);
		return Utils.bytesToUTF8String(value);
	}

	@Override
	protected String getClassName() {
		return SoftwareRevisionStringCharacteristic.class.getSimpleName();
	}

}
