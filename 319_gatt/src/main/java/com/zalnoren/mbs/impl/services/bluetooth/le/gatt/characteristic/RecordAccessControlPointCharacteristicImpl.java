/*
 * Wraps a record access control point characteristic. The request object is serialized to bytes
 * and written to the characteristic, and the value read back afterwards is wrapped as the
 * response. The configuration descriptor is looked up once at construction and handed out
 * unchanged, so callers can use it apart from executeOperation.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RecordAccessControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.gatt.type.RecordAccessControlPoint;

/**
 * This class contains the implementation of {@link RecordAccessControlPoint}
 * characteristic.
 * 
 */
public class RecordAccessControlPointCharacteristicImpl extends
		BaseCharacteristic implements RecordAccessControlPointCharacteristic {
	private final ClientCharacteristicConfigurationDescriptor configuration;

	public RecordAccessControlPointCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);

		// The cast throws ClassCastException if the descriptor stored under this id has another
		// type; a null lookup result is simply kept as null.
		this.configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	}

	@Override
	protected String getClassName() {
		return RecordAccessControlPointCharacteristic.class.getSimpleName();
	}

	public RecordAccessControlPoint.Response executeOperation(
			RecordAccessControlPoint.Request operation) throws GattException {
		byte[] value = operation.getBytesData();
		// The write must come before the read, because the response is built from the value read
		// after this write.
		writeValue(value, true);
		value = getValue(true);

		// Only a null read is replaced; four zero bytes give the Response constructor an array,
		// while an empty array passes through as is.
		if (value == null) {
			value = new byte[] { 0x00, 0x00, 0x00, 0x00 };
		}
		return new RecordAccessControlPoint.Response(value);
	}

	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		return this.configuration;
	}

}
