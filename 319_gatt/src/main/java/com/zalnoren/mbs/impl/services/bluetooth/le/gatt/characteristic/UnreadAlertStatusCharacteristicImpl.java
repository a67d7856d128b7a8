/*
 * Exposes the unread alert status characteristic only through its client characteristic
 * configuration descriptor. The descriptor is found once by the id 2902 in the constructor and
 * returned as stored; no alert status value is read here.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.UnreadAlertStatusCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * This class contains the implementation of
 * {@link UnreadAlertStatusCharacteristic} characteristic.
 * 
 */
public class UnreadAlertStatusCharacteristicImpl extends BaseCharacteristic
		implements UnreadAlertStatusCharacteristic {

	private ClientCharacteristicConfigurationDescriptor configuration = null;

	public UnreadAlertStatusCharacteristicImpl(
			GattCharacteristic characteristic) {
		super(characteristic);
		// The cast throws ClassCastException if the descriptor stored under this id has another
		// type; a null lookup result is kept as null.
		this.configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	}

	@Override
	protected String getClassName() {
		return UnreadAlertStatusCharacteristic.class.getSimpleName();
	}

	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		return this.configuration;
	}

}
