package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionNotification;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Event Detection Notification provides the client with detected events and their number.
 * SFLOAT is an assigned type for 16-bit 'short float' used in Bluetooth SIG specification.
 */
@ProviderType
public interface EventDetectionNotificationCharacteristic extends GattCharacteristic {
	/**
	 * Short UUID of the event notification characteristic. It follows the configuration
	 * characteristic at 7701, and the two are used together.
	 */
	final static String UUID = "7702";
	/**
	 * Display name for UUID 7702. Its descriptor getter is named
	 * getClientCharacteristicNotificationDescriptor, not
	 * getClientCharacteristicConfigurationDescriptor as in the sibling interfaces.
	 */
	final static String ASSIGNED_NAME = "Event Detection Notification Characteristic";

	/**
	 * Returns the read value of Event Detection Notification Characteristic.
	 * @return  EventDetectionNotification   a member of EventDetectionNotification which consist
	 *                                          following members:
	 *                                          UINT8 EventCount,
	 *                                          UINT8 Event1,
	 *                                          UINT8 Event2,
	 *                                          UINT8 Event3,
	 *                                          UINT8 Event4,
	 *                                          UINT32 SampleCount,
	 *                                          UINT32 SamplePeriod,
	 *                                          UINT16 MaxTransmissionEventDuration,
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate		disabled.
	 */
	public EventDetectionNotification getEventDetectionNotification() throws GattException;


	/**
	 * Returns the client characteristic configuration descriptor of Event Detection Notification
	 * Characteristic.
	 * @return ClientCharacteristicConfigurationDescriptor	the ccc descriptor.
	 */
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicNotificationDescriptor();
}
