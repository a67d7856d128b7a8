/*
 * Builds a control-point command by joining the command ID's bytes with the category ID's bytes
 * and writes the result to the wrapped characteristic, after BaseCharacteristic confirms that the
 * write property bit is set.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AlertNotificationControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCategoryID;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCommandID;

public class AlertNotificationControlPointCharacteristicImpl extends BaseCharacteristic implements AlertNotificationControlPointCharacteristic{


	public AlertNotificationControlPointCharacteristicImpl(
			GattCharacteristic characteristic) {
		super(characteristic);
	}

	@Override
	public void setAlertNotificationControlPoint(AlertCommandID commandID,
			AlertCategoryID categoryID) throws GattException {
		byte[] comBytes = commandID.getBytesData();
		byte[] catBytes = categoryID.getBytesData();
		
		// The buffer is sized from the actual lengths, so one byte each, e.g. command {0x01} and
		// category {0x03}, gives {0x01, 0x03}; a null ID fails above, before anything is written.
		byte[] value = new byte [comBytes.length + catBytes.length];
		
		//Using an array of two bytes. The first byte is the Command ID and the second byte is the Category ID.
		int length = comBytes.length;
		System.arraycopy(comBytes, 0, value, 0, length);
		System.arraycopy(catBytes, 0, value, length, catBytes.length);
		
				
		writeValue(value, true);
		
	}
	
	@Override
	protected String getClassName() {
		return "AlertNotificationControlPointCharacteristic";
	}

}
