/*
 * Reads the supported new alert category characteristic and wraps the bytes in an
 * AlertCategoryIDBitMask; the unread alert counterpart follows the same steps.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SupportedNewAlertCategoryCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCategoryIDBitMask;

/**
 * This class contains the implementation of
 * {@link SupportedNewAlertCategoryCharacteristic} characteristic.
 * 
 */
public class SupportedNewAlertCategoryCharacteristicImpl extends
		BaseCharacteristic implements SupportedNewAlertCategoryCharacteristic {
	public SupportedNewAlertCategoryCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public AlertCategoryIDBitMask getAlertCategoryIDBitMask()
			throws GattException {		
		byte[] value = getValue(true);
		// A null read becomes two zero bytes so the mask constructor always gets an array; a
		// non-null array of any length is used as is.
		if (value == null) {
			value = new byte[] { 0x00, 0x00 };
		}
		return new AlertCategoryIDBitMask(value);
	}

	@Override
	protected String getClassName() {
		return SupportedNewAlertCategoryCharacteristic.class.getSimpleName();
	}

}
