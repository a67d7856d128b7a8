/*
 * Exposes the temperature measurement characteristic only through its client characteristic
 * configuration descriptor; no measurement value is read or parsed here. The descriptor is looked
 * up once by the id 2902 in the constructor, and the same reference is returned on every call.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TemperatureMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * This class contains the implementation of
 * {@link TemperatureMeasurementCharacteristic} characteristic.
 * 
 */
public class TemperatureMeasurementCharacteristicImpl extends
		BaseCharacteristic implements TemperatureMeasurementCharacteristic {
	private ClientCharacteristicConfigurationDescriptor configuration = null;

	public TemperatureMeasurementCharacteristicImpl(
			GattCharacteristic characteristic) {
		super(characteristic);

		// The cast throws ClassCastException if the descriptor found under this id has another
		// type.
		this.configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	}

	@Override
	protected String getClassName() {
		return TemperatureMeasurementCharacteristic.class.getSimpleName();
	}

	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		return this.configuration;
	}

}
