package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

/** 
 * The AlarmSensor interface represents a Home Device of type 'Alarm'. The user can
 * get the severity of a given alarm type.
 */
@Deprecated
public interface AlarmSensor extends Sensor {

	/**
	 * The "alarm" read-only property represents the security event for which
	 * the severity is desired.
	 */ 
	public static final String PROPERTY_ALARM = "alarm";

	/**
	 * Operation which returns the severity for given security/emergency event
	 */
	public static final String OPERATION_GET_SEVERITY = "getSeverity";

	/**
	* Returns severity of a given type of security/emergency event as String
	* @param type - the type of the security/emergency event.
	* @return Severity indication (a String indicating that the severity is in certain range).
	* @throws HomeDeviceException - If the severity cannot be read from the device, or if the given alarm type is empty or invalid.
	*/
	public String getSeverity(String type) throws HomeDeviceException;
}
