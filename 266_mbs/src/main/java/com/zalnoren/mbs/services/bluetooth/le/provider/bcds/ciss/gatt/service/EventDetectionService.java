package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * CISS Event Detection Service
 * </p>
 * 
 * Whenever an event is detected on the IMU, the event notification
 * characteristic shall be notified. Before the event detection system can be
 * enabled the event configuration characteristic shall be programmed.
 * 
 */
@ProviderType
public interface EventDetectionService extends GattService {
	/**
	 * Short form of the service UUID, kept as a string so it can be matched against the identifier
	 * the remote device reports.
	 */
	public static final String		UUID			= "7700";	//$NON-NLS-1$

	/**
	 * Human-readable name only; lookups go by UUID, so changing this text does not affect
	 * matching.
	 */
	public static final String		ASSIGNED_NAME	= "Event Detection Service";											//$NON-NLS-1$

	/**
	 * provides the configuration of the event detection
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public EventDetectionConfigurationCharacteristic getEventDetectionConfigurationCharacteristic();

	/**
	 * informs the remote device that an IMU event is detected
	 * 
	 * @return the characteristic if exist, null otherwise
	 */
	public EventDetectionNotificationCharacteristic getEventDetectionNotificationCharacteristic();

}
