/*
 * Exposes the scan refresh characteristic only through its client characteristic configuration
 * descriptor. The descriptor is looked up by the id 2902 once in the constructor and returned as
 * stored on every call; no value is read or written here.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ScanRefreshCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * This class contains the implementation of {@link ScanRefreshCharacteristic}
 * characteristic.
 * 
 */
public class ScanRefreshCharacteristicImpl extends BaseCharacteristic implements
		ScanRefreshCharacteristic {

	private ClientCharacteristicConfigurationDescriptor configuration = null;

	public ScanRefreshCharacteristicImpl(GattCharacteristic characteristic) {
		super(characteristic);

		// A descriptor of another type makes this cast throw ClassCastException.
		this.configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	}

	@Override
	protected String getClassName() {
		return ScanRefreshCharacteristic.class.getSimpleName();
	}

	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		return this.configuration;
	}

}
