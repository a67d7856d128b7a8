/*
 * Reads the Environmental Data characteristic into an EnvironmentalData value after checking the
 * READ property, and exposes its client characteristic configuration descriptor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EnvironmentalData;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

public class EnvironmentalDataCharacteristicImpl extends BaseCharacteristic implements EnvironmentalDataCharacteristic {

	public EnvironmentalDataCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Environmental Data Characteristic" );
	}

	
	@Override
	public EnvironmentalData getEnvironmentalData() throws GattException {
		byte[] data = getValue(true);
		// When the read yields null, sixteen zero bytes are used so EnvironmentalData is never
		// given null; an unsupported READ has already thrown before this point.
		if (data == null) {
			// TODO clarify how this is used
			data = new byte[] {	0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0 };
		}
		return new EnvironmentalData(data);
	}

	@Override
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		// Looks up UUID 2902 through getDescriptor, so it returns the provider-wrapped instance,
		// or null if it is absent or of another type.
		final GattDescriptor descr = getDescriptor( "2902" );
		return descr instanceof ClientCharacteristicConfigurationDescriptor ? (ClientCharacteristicConfigurationDescriptor) descr : null;
	}
}
