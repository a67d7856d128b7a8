/*
 * Presents a GATT characteristic as an EventDetectionConfiguration. A read takes the raw bytes
 * from the inherited getValue and wraps them in that type. A write passes the type's bytes to the
 * inherited writeValue.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionConfiguration;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * The Event Detection Configuration characteristic (7701): reads and writes the 19-byte
 * configuration of the sensors' event detection.
 */
public class EventDetectionConfigurationCharacteristicImpl extends BaseCharacteristic implements EventDetectionConfigurationCharacteristic {

	public EventDetectionConfigurationCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Event Detection Configuration Characteristic" );
	}

	@Override
	public EventDetectionConfiguration getEventDetectionConfiguration() throws GattException {
		byte[] data = getValue(true);
		// When the read yields no bytes, a zeroed buffer of the 19-byte length is wrapped instead,
		// so this method never returns null.
		if (data == null) {
			data = new byte[19];
		}
		return new EventDetectionConfiguration(data);
	}

	@Override
	public void setEventDetectionConfiguration(EventDetectionConfiguration eventDetectionConfiguration) throws GattException {
		// A null argument fails here with a NullPointerException before anything is written.
		writeValue(eventDetectionConfiguration.getBytesData(), true);
	}
}
