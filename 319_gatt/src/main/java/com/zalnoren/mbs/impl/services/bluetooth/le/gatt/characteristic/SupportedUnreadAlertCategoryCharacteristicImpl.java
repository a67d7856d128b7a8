/*
 * Reads the supported unread alert category characteristic into an AlertCategoryIDBitMask, with
 * the same steps as the new alert category reader but behind a different interface.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SupportedUnreadAlertCategoryCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCategoryIDBitMask;

/**
 * This class contains the implementation of
 * {@link SupportedUnreadAlertCategoryCharacteristic} characteristic.
 * 
 */
public class SupportedUnreadAlertCategoryCharacteristicImpl extends
		BaseCharacteristic implements SupportedUnreadAlertCategoryCharacteristic {
	public SupportedUnreadAlertCategoryCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public AlertCategoryIDBitMask getAlertCategoryIDBitMask()
			throws GattException {		
		byte[] value = getValue(true);
		// Two zero bytes stand in only when the read returns null; other results, empty ones
		// included, reach the constructor untouched.
		if (value == null) {
			value = new byte[] { 0x00, 0x00 };
		}
		return new AlertCategoryIDBitMask(value);
	}

	@Override
	protected String getClassName() {
		// Returns the interface's simple name rather than this class's.
		return SupportedUnreadAlertCategoryCharacteristic.class
				.getSimpleName();
	}

}
