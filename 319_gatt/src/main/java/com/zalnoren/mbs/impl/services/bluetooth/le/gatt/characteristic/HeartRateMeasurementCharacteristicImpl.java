/*
 * Exposes the heart rate measurement characteristic only through its client characteristic
 * configuration descriptor, looked up once in the constructor and returned unchanged by the
 * getter; this class reads and writes no value.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HeartRateMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

public class HeartRateMeasurementCharacteristicImpl extends BaseCharacteristic
				implements HeartRateMeasurementCharacteristic {
	private ClientCharacteristicConfigurationDescriptor configuration = null;

	public HeartRateMeasurementCharacteristicImpl(GattCharacteristic gattCharac) {
		super(gattCharac);
		// The cast requires the descriptor under 2902 to be a
		// ClientCharacteristicConfigurationDescriptor; null is stored as is.
		configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	}

	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		return configuration;
	}

	protected String getClassName() {
		return "HeartRateMeasurementCharacteristic";
	}
}
