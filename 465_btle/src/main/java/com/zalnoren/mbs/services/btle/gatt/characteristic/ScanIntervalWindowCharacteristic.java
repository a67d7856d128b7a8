package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.ScanIntervalWindow;

/**
 * The GATT characteristic Scan Interval Window Characteristic, as its provider offers it.
 */
public interface ScanIntervalWindowCharacteristic extends GattCharacteristic {

	/**
	 * Tells the device the scan interval and window; a failed write throws GattException.
	 */
	void setScanItervalWindow(ScanIntervalWindow operation) throws GattException;
}
