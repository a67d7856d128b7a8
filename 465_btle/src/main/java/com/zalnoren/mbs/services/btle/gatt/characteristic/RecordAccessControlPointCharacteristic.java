/*
 * Runs requests against the record store and offers a configuration descriptor alongside.
 */
package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.gatt.type.RecordAccessControlPoint;

/**
 * The GATT characteristic Record Access Control Point Characteristic, as its provider offers it.
 */
public interface RecordAccessControlPointCharacteristic extends GattCharacteristic {

	/**
	 * Each call takes one nested Request of RecordAccessControlPoint and hands back one nested
	 * Response of the same type, or fails with GattException.
	 */
	RecordAccessControlPoint.Response executeOperation( RecordAccessControlPoint.Request operation) throws GattException;

	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
