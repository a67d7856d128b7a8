package com.zalnoren.mbs.services.btle.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;

/**
 * The GATT descriptor Characteristic User Description Descriptor, as its provider offers it.
 */
public interface CharacteristicUserDescriptionDescriptor extends GattDescriptor {

	/**
	 * Returns the descriptor's user description text, or fails with GattException.
	 */
	String getUserDescription() throws GattException;
}
