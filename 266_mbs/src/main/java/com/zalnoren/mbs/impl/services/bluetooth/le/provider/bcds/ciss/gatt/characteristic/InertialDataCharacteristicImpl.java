/*
 * Reads the Inertial Data characteristic into an InertialData value after the READ property check,
 * and exposes its client characteristic configuration descriptor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.InertialData;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

public class InertialDataCharacteristicImpl extends BaseCharacteristic implements InertialDataCharacteristic {

	public InertialDataCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Inertial Data Characteristic" );
	}

	
	@Override
	public InertialData getInertialData() throws GattException {
		byte[] data = getValue(true);
		// A null read becomes sixteen zero bytes, eight two-byte slots labelled by the names
		// beside them, so InertialData is never given null; this is the same length as the
		// environmental fallback but split into different slots.
		if (data == null) {
			// TODO clarify how this is used
			data = new byte[] {	0, 0,		/* TODO ABmxH */
					0, 0,		/* TODO ABmxL */
					0, 0,		/* TODO AB A   */
					0, 0,		/* TODO AB V  */
					0, 0,		/* TODO ABtH  */
					0, 0,		/* TODO ABtL  */
					0, 0,		/* TODO IMmxH */
					0, 0 };		/* TODO IMmxL */
		}
		return new InertialData(data);
	}

	@Override
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		// Returns the 2902 descriptor only when the provider lookup produced a
		// ClientCharacteristicConfigurationDescriptor; a plain or missing descriptor gives null.
		final GattDescriptor descr = getDescriptor( "2902" );
		return descr instanceof ClientCharacteristicConfigurationDescriptor ? (ClientCharacteristicConfigurationDescriptor) descr : null;
	}
	
}
