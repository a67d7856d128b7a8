package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.AlertCategoryIDBitMask;

/**
 * The GATT characteristic Supported New Alert Category Characteristic, as its provider offers it.
 */
public interface SupportedNewAlertCategoryCharacteristic extends GattCharacteristic {

	/**
	 * Reads which alert categories the device supports for new alerts, as a bit mask.
	 */
	AlertCategoryIDBitMask getAlertCategoryIDBitMask() throws GattException;
}
