package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha.em;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
* <p>
* The deviceclass class expose methods specific for electrical measurement of direct current.
* It uses more attributes then the common EnergyMeter, the formulas that are used to calculate some values are different too.
* </p>
* Attributes:
* <ul>
* <li>
* dCVoltage - the current voltage of DC Voltage of the meter
* </li>
* <li>
* dCCurrent - the current DC Current transmitted trough the device
* </li>
* <li>
* dCPower - the current DC Power transmitted trough the device
* </li>
* <li>
* dCOverloadAlarmMask - which alarms are to be generated
* </li>
* </ul>
* Meta Information properties:
* <ul>
* <li>
* dCCurrentOverload - raised if the current is too high
* </li>
* <li>
* dCVoltageOverload - raised if the voltage is too high
* </li>
* </ul>
 *
 */
@Deprecated
@ProviderType
public interface DCElectricalMeasurement {
	/**
	 * Property keys for the DC attributes listed in the class comment; each corresponds to one
	 * getter below.
	 */
	public static final String PROPERTY_DC_VOLTAGE = "dCVoltage";
	public static final String PROPERTY_DC_CURRENT = "dCCurrent";
	public static final String PROPERTY_DC_POWER = "dCPower";
	public static final String PROPERTY_DC_OVERLOAD_ALARM_MASK = "dCOverloadAlarmMask";

	/**
	 * Meta information keys for the DC alarm conditions, matching DC_ALARMS_MASK_CURRENT_OVERLOAD
	 * and DC_ALARMS_MASK_VOLTAGE_OVERLOAD.
	 */
	public static final String META_INFO_PROPERTY_DC_CURRENT_OVERLOAD = "dCCurrentOverload";
	public static final String META_INFO_PROPERTY_DC_VOLTAGE_OVERLOAD = "dCVoltageOverload";

	/**
	* Specifies the voltage overload.
	*
	* This bit encodes the generation of a DC Overload Alarm when the voltage
	* exceeds DCOverloadAlarmsMask subsection B.2.5.2.3.
	*/
	public static final int DC_ALARMS_MASK_VOLTAGE_OVERLOAD = 1;
	/**
	* Specifies the current overload.
	*
	* This bit encodes the generation of a DC Overload Alarm when the current
	* exceeds DCOverloadAlarmsMask subsection B.2.5.2.3.
	*/
	public static final int DC_ALARMS_MASK_CURRENT_OVERLOAD = 2;

	/**
	* Value of a ZigBee Maximum Voltage attribute, denoting an invalid or not used
	* value
	*/
	public static final double INVALID_VALUE = -1;
	/**
	 * Readings are in Volts, Amperes and Watts, or INVALID_VALUE when the device reports the not
	 * used value.
	 */
	double getDCVoltage() throws HomeDeviceException;
	double getDCCurrent() throws HomeDeviceException;
	double getDCPower() throws HomeDeviceException;
	/**
	 * The mask combines DC_ALARMS_MASK_ bits with bitwise OR. A value of 3 enables both the
	 * voltage and the current overload alarm, and 0 disables both.
	 */
	int getDCOverloadAlarmMask() throws HomeDeviceException;
	void setDCOverloadAlarmMask(int mask) throws HomeDeviceException;

}
