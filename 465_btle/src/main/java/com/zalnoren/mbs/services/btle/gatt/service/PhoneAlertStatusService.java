/*
 * Declares a GATT service contract whose three getters return the alert status, ringer setting and
 * ringer control point characteristics.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AlertStatusCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RingerControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RingerSettingCharacteristic;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marked as an OSGi provider type, so it is meant to be implemented by providers rather than by
 * consumers.
 */
@ProviderType
public interface PhoneAlertStatusService extends GattService {
	
	static final String UUID = "180E";
	
	AlertStatusCharacteristic getAlertStatusCharacteristic();
	
	RingerSettingCharacteristic getRingerSettingCharacteristic();
	
	RingerControlPointCharacteristic getRingerControlPointCharacteristic();
}
