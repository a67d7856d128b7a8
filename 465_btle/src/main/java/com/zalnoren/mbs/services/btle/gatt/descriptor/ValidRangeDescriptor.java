package com.zalnoren.mbs.services.btle.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.ValidRange;

/**
 * The GATT descriptor Valid Range Descriptor, as its provider offers it.
 */
public interface ValidRangeDescriptor extends GattDescriptor {

	void setCharacteristicValueFormat(int format);

	/**
	 * Returns the range of allowed values for the characteristic, or fails with GattException.
	 */
	ValidRange getValidRangeValue() throws GattException;
}
