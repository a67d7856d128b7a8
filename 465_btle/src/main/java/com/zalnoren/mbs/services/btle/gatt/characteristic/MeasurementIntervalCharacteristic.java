/*
 * Reads and writes an interval, given in whole seconds by the setter's parameter name, and exposes
 * a configuration descriptor and a valid-range descriptor.
 */
package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ValidRangeDescriptor;

/**
 * The GATT characteristic Measurement Interval Characteristic, as its provider offers it.
 */
public interface MeasurementIntervalCharacteristic extends GattCharacteristic {

	/**
	 * The value read and write may throw GattException; the two descriptor getters below declare
	 * no checked exception.
	 */
	int getMeasurementInterval() throws GattException;

	void setMeasurementInterval(int updateIntervalInSeconds) throws GattException;

	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();

	ValidRangeDescriptor getValidRangeDescriptor();
}
