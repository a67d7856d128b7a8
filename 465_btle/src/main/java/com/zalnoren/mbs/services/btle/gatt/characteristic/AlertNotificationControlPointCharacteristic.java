package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCategoryID;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCommandID;

/**
 * The GATT characteristic Alert Notification Control Point Characteristic, as its provider offers it.
 */
public interface AlertNotificationControlPointCharacteristic extends GattCharacteristic {

	/**
	 * Writes one command for one alert category to the device; a failure throws GattException.
	 */
	void setAlertNotificationControlPoint(AlertCommandID commandID, AlertCategoryID categoryID) throws GattException;
}
