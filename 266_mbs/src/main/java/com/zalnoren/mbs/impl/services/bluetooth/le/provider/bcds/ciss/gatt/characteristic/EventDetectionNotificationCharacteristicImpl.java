/*
 * Reads the Event Detection Notification characteristic into an EventDetectionNotification value
 * after the READ property check, and exposes the descriptor that configures its notifications.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionNotification;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

public class EventDetectionNotificationCharacteristicImpl extends BaseCharacteristic implements EventDetectionNotificationCharacteristic {

	public EventDetectionNotificationCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Event Detection Notification Characteristic" );
	}
	
	
	@Override
	public EventDetectionNotification getEventDetectionNotification() throws GattException {
		byte[] data = getValue(true);
		// A null read becomes two zero bytes, so the constructor never sees null; a non-null value
		// of any length is passed through unchanged.
		if (data == null) {
			// TODO clarify how this is used
			data = new byte[] {	0, 0 };
		}
		return new EventDetectionNotification(data);
	}

	@Override
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicNotificationDescriptor() {
		// Looks up the same 2902 configuration descriptor as the other characteristics, returning
		// null unless the provider-wrapped result has the
		// ClientCharacteristicConfigurationDescriptor type.
		final GattDescriptor descr = getDescriptor( "2902" );
		return descr instanceof ClientCharacteristicConfigurationDescriptor ? (ClientCharacteristicConfigurationDescriptor) descr : null;
	}
	
}
