/*
 * Reads the regulatory certification data list characteristic and wraps its raw bytes in a
 * RegCertDataList, substituting three zero bytes when the read returns null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RegulatoryCertificationDataListCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.RegCertDataList;

/**
 * This class contains the implementation of
 * {@link RegulatoryCertificationDataListCharacteristic} characteristic.
 * 
 */
public class RegulatoryCertificationDataListCharacteristicImpl extends
		BaseCharacteristic implements
		RegulatoryCertificationDataListCharacteristic {
	public RegulatoryCertificationDataListCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public RegCertDataList getDataList() throws GattException {
		byte[] value = getValue(true);

		// Only null is replaced, so the RegCertDataList constructor never receives null; a
		// zero-length array still passes through unchanged.
		if (value == null) {
			value = new byte[] { 0x00, 0x00, 0x00 };
		}
		RegCertDataList regCertDataList = new RegCertDataList(value);
		return regCertDataList;
	}

	@Override
	protected String getClassName() {
		// Reports the interface's simple name, not this class's.
		return RegulatoryCertificationDataListCharacteristic.class
				.getSimpleName();
	}
}
