package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.ServiceChanged;

/**
 * The GATT characteristic Service Changed Characteristic, as its provider offers it.
 */
public interface ServiceChangedCharacteristic extends GattCharacteristic {

	/**
	 * Reads the changed attribute handle range; a failed read throws GattException.
	 */
	ServiceChanged getServiceChanged() throws GattException;
}
