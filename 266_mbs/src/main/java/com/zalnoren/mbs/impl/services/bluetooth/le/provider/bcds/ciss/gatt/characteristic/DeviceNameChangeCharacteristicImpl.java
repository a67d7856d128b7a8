/*
 * Renames the device by writing the new name to this characteristic, after the WRITE property
 * check in BaseCharacteristic.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DeviceNameChangeCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class DeviceNameChangeCharacteristicImpl extends BaseCharacteristic implements DeviceNameChangeCharacteristic {

	public DeviceNameChangeCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Device Name Change Characteristic" );
	}
	
	
	@Override
	public void setDeviceNameChange( String newDeviceName ) throws GattException {
		// getBytes uses the platform default charset, so the bytes sent depend on the JVM; a null
		// name throws NullPointerException.
		writeValue( newDeviceName.getBytes(), true );
	}

}
