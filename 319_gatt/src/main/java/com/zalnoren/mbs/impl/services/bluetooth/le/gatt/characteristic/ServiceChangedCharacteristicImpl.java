/*
 * Reads the service changed characteristic and wraps the bytes in a ServiceChanged object, falling
 * back to four zero bytes when the read yields null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ServiceChangedCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.ServiceChanged;

/**
 * This class contains the implementation of {@link ServiceChanged}
 * characteristic.
 * 
 */
public class ServiceChangedCharacteristicImpl extends BaseCharacteristic
		implements ServiceChangedCharacteristic {
	public ServiceChangedCharacteristicImpl(GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	@Override
	protected String getClassName() {
		return ServiceChangedCharacteristic.class.getSimpleName();
	}

	public ServiceChanged getServiceChanged() throws GattException {
		byte[] value = getValue(true);
		// Only null triggers the fallback; an array of any other length, including zero, goes to
		// the ServiceChanged constructor unchanged.
		if (value == null) {
			value = new byte[] { 0x00, 0x00, 0x00, 0x00 };
		}

		ServiceChanged serviceChanged = new ServiceChanged(value);
		return serviceChanged;
	}

}
