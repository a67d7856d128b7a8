/*
 * Groups the five characteristics of an alert notification service, each reached by its own getter
 * with no checked exception. Reads, writes and notifications then go through the returned
 * characteristic objects.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AlertNotificationControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.NewAlertCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SupportedNewAlertCategoryCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SupportedUnreadAlertCategoryCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.UnreadAlertStatusCharacteristic;

/**
 * The GATT service Alert Notification Service, as its provider offers it.
 */
public interface AlertNotificationService extends GattService {

	/**
	 * Its read returns an AlertCategoryIDBitMask, the same type as the unread-category
	 * characteristic's read.
	 */
	SupportedNewAlertCategoryCharacteristic getSupportedNewAlertCategoryCharacteristic();

	/**
	 * Offers only its configuration descriptor and no value getter, as does the unread status
	 * characteristic.
	 */
	NewAlertCharacteristic getNewAlertCharacteristic();

	SupportedUnreadAlertCategoryCharacteristic getSupportedUnreadAlertCategoryCharacteristic();

	UnreadAlertStatusCharacteristic getUnreadAlertStatusCharacteristic();

	/**
	 * The only one of the five with a write method, which takes a command and a category.
	 */
	AlertNotificationControlPointCharacteristic getAlertNotificationControlPointCharacteristic();
}
