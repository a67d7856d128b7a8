package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.PnPID;

/**
 * The GATT characteristic Pn P I D Characteristic, as its provider offers it.
 */
public interface PnPIDCharacteristic extends GattCharacteristic {

	/**
	 * Reads the plug-and-play identifier record; a failed read throws GattException.
	 */
	PnPID getPnPID() throws GattException;
}
