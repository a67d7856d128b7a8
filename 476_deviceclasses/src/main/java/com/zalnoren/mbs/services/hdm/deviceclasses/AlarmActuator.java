package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * AlarmActuator interface represents an alarm actuator. The user can set
 * the 'alarm' property of the 'Alarm Actuator' to start an alarm.
 *
 */
@Deprecated
public interface AlarmActuator extends Actuator {
	/**
	 * The "alarm" writable property represents the alarm, which has been triggered.
	 * By setting the 'alarm' property the user can start an alarm. The operation
	 * 'getAlarm' returns the alarm, which has been last triggered.
	 */
	public static final String PROPERTY_ALARM = "alarm";

	/**
	 * This method lets the user to trigger an alarm.
	 *
	 * @param settings - A description of the alarm.
	 * @throws HomeDeviceException - if cannot set the value of the 'alarm' property.
	 */
	public void setAlarm(AlarmSettings settings) throws HomeDeviceException;

	/**
	 * Returns the alarm, which has been last triggered.
	 *
	 * @return {@link com.zalnoren.mbs.services.hdm.deviceclasses.AlarmSettings} which represents the last triggered alarm.
	 * @throws HomeDeviceException - if cannot get the value of the 'alarm' property.
	 */ 
	public AlarmSettings getAlarm() throws HomeDeviceException;
}
