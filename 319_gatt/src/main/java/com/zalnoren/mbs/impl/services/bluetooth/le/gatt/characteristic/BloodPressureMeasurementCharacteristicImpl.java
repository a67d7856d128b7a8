/*
 * Wraps the blood pressure measurement characteristic with no value decoding of its own; it looks
 * up the client configuration descriptor (2902) once, at construction, and returns that same
 * object afterward.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BloodPressureMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

public class BloodPressureMeasurementCharacteristicImpl extends BaseCharacteristic
		implements
		BloodPressureMeasurementCharacteristic {

	/**
	 * This null initializer runs after the superclass constructor and before the constructor body
	 * assigns the lookup result.
	 */
	private ClientCharacteristicConfigurationDescriptor configuration = null;

	public BloodPressureMeasurementCharacteristicImpl(GattCharacteristic characteristic) {
		super(characteristic);
		configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	}

	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor(){
		return configuration;
	}
	
	@Override
	protected String getClassName() {
		return "BloodPressureMeasurementCharacteristic";
	}
}
