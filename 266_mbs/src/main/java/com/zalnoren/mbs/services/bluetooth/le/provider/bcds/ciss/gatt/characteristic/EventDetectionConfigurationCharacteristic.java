package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionConfiguration;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Event Detection Configuration characteristic provides Client with the setting parameter of
 * the event detection (shake and tap gestures detection).
 * SFLOAT is an assigned type for 16-bit 'short float' used in Bluetooth SIG specification.
 */
@ProviderType
public interface EventDetectionConfigurationCharacteristic extends GattCharacteristic {
	/**
	 * Short UUID in the 77xx range used by the event detection characteristics. The notification
	 * counterpart is 7702.
	 */
	final static String UUID = "7701";
	/**
	 * Display name for UUID 7701. Unlike the notification characteristic, this interface has no
	 * client characteristic configuration descriptor getter.
	 */
	final static String ASSIGNED_NAME = "Event Detection Configuration Characteristic";

	/**
	 * Returns the read value of Event Detection Configuration Characteristic.
	 * @return  EventDetectionConfiguration   a member of EventDetectionConfiguration which consist
	 *                                          following members:
	 *                                          UINT16 StartDelay, - always 0
	 *                                          SFLOAT SDAvoidTimeLimit, - always 0
	 *                                          UINT8 CommandOptions,  - always 0
	 *                                          UINT32 MaxTransmissionEventDuration, - always 0
	 *                                          UINT16 TapAccelerationTreshold, - has always the
	 *                                            internal default BLE setting
	 *                                          UINT16 ShakeGyroTreshold, - has always the internal
	 *                                            default BLE setting
	 *                                          UINT16 TapGyroTreshold, - has always the internal
	 *                                            default BLE setting
	 *                                          UINT16 ShakeAccelerationTreshold - has always the
	 *                                            internal default BLE setting
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate		disabled.
	 */
	public EventDetectionConfiguration getEventDetectionConfiguration() throws GattException;


	/**
	 * Writes a value to the characteristic.
	 * The remote device may optionally respond with a GATT Write Response or send back a GATT
	 * Write Error indicating the char is write only with no response.
	 * @param eventDetectionConfiguration   a member of EventDetectionConfiguration which consist
	 *                                      following members:
	 *                                          UINT16 StartDelay,
	 *                                          SFLOAT SDAvoidTimeLimit,
	 *                                          UINT8 CommandOptions,
	 *                                          UINT32 MaxTransmissionEventDuration,
	 *                                          UINT16 TapAccelerationTreshold,
	 *                                          UINT16 ShakeGyroTreshold,
	 *                                          UINT16 TapGyroTreshold,
	 *                                          UINT16 ShakeAccelerationTreshold,
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate			disabled.
	 */
	public void setEventDetectionConfiguration(EventDetectionConfiguration eventDetectionConfiguration)
			throws GattException;
}
