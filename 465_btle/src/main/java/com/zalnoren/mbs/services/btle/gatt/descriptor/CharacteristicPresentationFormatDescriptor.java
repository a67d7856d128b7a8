package com.zalnoren.mbs.services.btle.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.CharacteristicPresentationFormat;

/**
 * The GATT descriptor Characteristic Presentation Format Descriptor, as its provider offers it.
 */
public interface CharacteristicPresentationFormatDescriptor extends GattDescriptor {

	/**
	 * Returns the parsed format, exponent, unit, name space and description, or fails with
	 * GattException.
	 */
	CharacteristicPresentationFormat getCharacteristicPresentationFormat() throws GattException;
}
