package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.Appearance;

/**
 * The GATT characteristic Appearance Characteristic, as its provider offers it.
 */
public interface AppearanceCharacteristic extends GattCharacteristic {

	/**
	 * Reads the device value as an Appearance; a failed read throws GattException.
	 */
	Appearance getAppearance() throws GattException;
}
