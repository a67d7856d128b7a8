/*
 * Reads and writes the Data Control characteristic as a DataControl value, with the READ and WRITE
 * property checks from BaseCharacteristic, and exposes its client characteristic configuration
 * descriptor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DataControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.DataControl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

public class DataControlCharacteristicImpl extends BaseCharacteristic implements DataControlCharacteristic {

	public DataControlCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Data Control Characteristic" );
	}

	
	@Override
	public DataControl getDataControl() throws GattException {
		byte[] data = getValue(true);
		// A null read is replaced by eight zero bytes, four for the VMI slot and four for VSI, so
		// DataControl is never built from null; a non-null value passes through as read.
		if (data == null) {
			// TODO clarify how this is used
			data = new byte[]{0, 0, 0, 0,	/* VMI */
					0, 0, 0, 0 };	/* VSI */
		}
		return new DataControl(data);
	}

	@Override
	public void setDataControl(DataControl data) throws GattException {
		writeValue(data.getBytesData(), true);
	}

	@Override
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		// 2902 is the Bluetooth Client Characteristic Configuration descriptor UUID; the result is
		// null if the descriptor is missing or the provider lookup did not turn it into that type.
		final GattDescriptor descr = getDescriptor( "2902" );
		return descr instanceof ClientCharacteristicConfigurationDescriptor ? (ClientCharacteristicConfigurationDescriptor) descr : null;
	}
}
