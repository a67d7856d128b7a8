package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.AlertLevel;

/**
 * The GATT characteristic Immediate Alert Level Characteristic, as its provider offers it.
 */
public interface ImmediateAlertLevelCharacteristic extends GattCharacteristic {

	AlertLevel getAlertLevel() throws GattException;

	/**
	 * Writes the alert level to the device; a failed write throws GattException.
	 */
	void setAlertLevel(AlertLevel alert) throws GattException;
}
