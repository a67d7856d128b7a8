/*
 * Reads the appearance value, after the read-property check, and turns the 16-bit number into an
 * Appearance through Appearance.getAppearance.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AppearanceCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.Appearance;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class AppearanceCharacteristicImpl extends BaseCharacteristic
		implements  AppearanceCharacteristic
{

	public AppearanceCharacteristicImpl(GattCharacteristic characteristic)
	{
		super(characteristic);
	}

	public Appearance getAppearance() throws GattException {
		byte[] value = getValue(true);
		// A missing value is replaced by two zero bytes so the 16-bit read at offset 0 has enough
		// data and yields 0.
		if (value == null) {
			value = new byte[]{0,0};
		}

		// 18 = unsigned 16-bit format
		return Appearance
				.getAppearance(BtUtils.characteristicGetIntValue(value, 18, 0));
	}

	@Override
	protected String getClassName() {
		return "AppearanceCharacteristic";
	}
	
	
}
