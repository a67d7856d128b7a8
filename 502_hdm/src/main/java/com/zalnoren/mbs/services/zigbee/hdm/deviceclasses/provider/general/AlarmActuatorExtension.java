package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.AlarmActuator;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS alarm actuator extension defines additional operations and properties to deals with alarm actuator devices.
 * The MBS alarm actuator extension operations are invoked when the system needs to perform a specific action on the device
 * or when it needs to retrieve the associated with this extension device properties.
 * <p>
 * State diagram:
 * <p>
 * \image html MbsAlarmActuatorExtension.jpg
 * <p>
 * Code example:
 * 
 * <pre>
 * &hellip;
 * AlarmActuatorExtension aes = (AlarmActuatorExtension)hdm.getHomeDevice(deviceUID).getExtension(AlarmActuatorExtension.NAME);
 * aes.squawk(new SquawkSettings(SquawkSettings.NO_STROBE, SquawkSettings.SYSTEM_DISARMED, SquawkSettings.LEVEL_VERY_HIGH));
 * &hellip;
 * </pre>
 * 
 * @see AlarmActuator
 */
@Deprecated
@ProviderType
public interface AlarmActuatorExtension extends AlarmActuator {

	/**
	 * Operation that emits audible or visual sound(s).
	 */
	String OPERATION_SQUAWK = "squawk";

	/**
	 * Emits audible or visual sound(s).
	 *
	 * @param squawkInfo
	 *            struct specifying squawk attributes
	 * @throws HomeDeviceException
	 */
	void squawk(SquawkSettings squawkInfo) throws HomeDeviceException;
}
