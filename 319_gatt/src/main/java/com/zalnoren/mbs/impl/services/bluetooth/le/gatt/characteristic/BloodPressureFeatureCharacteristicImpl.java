/*
 * Reads the blood pressure feature value, after the read-property check, and hands the raw bytes
 * to the BloodPressureFeature constructor for decoding.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BloodPressureFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.BloodPressureFeature;

public class BloodPressureFeatureCharacteristicImpl extends BaseCharacteristic
		implements
		BloodPressureFeatureCharacteristic{

	public BloodPressureFeatureCharacteristicImpl(GattCharacteristic characteristic) {
		super(characteristic);
	}

	public BloodPressureFeature getBloodPressureFeature() throws GattException {
		byte[] value = getValue(true);
		// When no value is available, two zero bytes are decoded instead, so the caller gets a
		// feature object rather than null.
		if(value == null)
			value = new byte[]{0,0};
		
		return new BloodPressureFeature(value);
	}

	@Override
	protected String getClassName() {
		return "BloodPressureFeatureCharacteristic";
	}
}
