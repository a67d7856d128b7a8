package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha.em;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 *<p>
 * The deviceclass class expose methods specific for electrical measurement alternating current with high voltage.
 * It uses more attributes then the common EnergyMeter, the formulas that are used to calculate some values are different too.
 * </p>
 * Attributes:
 * <ul>
 * <li>
 * <p>
 * aCFrequency - specifies the frequency for the current property of the device
 * </p>
 * </li>
 * <li>
 *<p>
 * neutralCurrent - specifies the neutral current in RMS
 *</p>
 * </li>
 * <li>
 * <p>
 * totalActivePower - specifies the sum of all single-phase, line-to-neutral AC
 * active powers. powerInPhaseA + powerInPhaseB + powerInPhaseC in W
 * </p>
 * </li>
 * <li>
 * <p>
 * totalReactivePower - specifies the sum of all single-phase, line-to-neutral
 * AC reactive powers. reactivePowerInPhaseA + reactivePowerInPhaseB +
 * reactivePowerInPhaseC in var
 * </p>
 * </li>
 * <li>
 * <p>
 * totalApparentPower -specifies the sum of all single-phase, line-to-neutral AC
 * apparent powers. apparentPowerInPhaseA + apparentPowerInPhaseB +
 * apparentPowerInPhaseC in VA
 * </p>
 * </li>
 * <li>
 * <p>
 * aCAlarmsMask - specifies which alarms are to be generated. The alarms are
 * organized as a bitmask. To enable an alarm, set 1 to the bit corresponding to
 * the alarm, to disable an alarm set 0.
 * </p>
 * </li>
 * <li>
 * <p>
 * rMSExtremeOverVoltage - the RMS Voltage upper threshold above which the
 * voltage normally doesn't rise
 * </p>
 * </li>
 * <li>
 * <p>
 * rMSExtremeUnderVoltage - the RMS Voltage lower threshold below which the
 * voltage normally doesn't fall
 * </p>
 * </li>
 * </ul>
 * Meta Information:
 * <ul>
 * <li>
 * aCVoltageOverload - RMS Voltage Overload
 * </li>
 * <li>
 * aCCurrentOverload - RMS Current Overload
 * </li>
 * <li>
 * aCActivePowerOverload - Active Power Overload
 * </li>
 * <li>
 * aCReactivePowerOverload - Reactive Power overload
 * </li>
 * <li>
 * averageRMSOverVoltage - Average RMS Over Voltage
 * </li>
 * <li>
 * averageRMSUnderVoltage - Average RMS Under Voltage
 * </li>
 * </ul>
 *
 */
@Deprecated
@ProviderType
public interface ACElectricalMeasurement {
	/**
	 * Specifies the voltage overload.
	 *
	 * This bit encodes the behavior RMS Voltage Overload bit from the AC Alarms
	 * Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_VOLTAGE_OVERLOAD = 1;
	/**
	 * Specifies the current overload.
	 *
	 * This bit encodes the behavior RMS Current Overload bit from the AC Alarms
	 * Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_CURRENT_OVERLOAD = 2;
	/**
	 * Specifies the active power overload.
	 *
	 * This bit encodes the behavior Active Power Overload bit from the AC Alarms
	 * Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_ACTIVE_POWER_OVERLOAD = 4;
	/**
	 * Specifies the reactive power overload.
	 *
	 * This bit encodes the behavior Reactive Power Overload bit from the AC Alarms
	 * Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_REACTIVE_POWER_OVERLOAD = 8;
	/**
	 * Specifies the average RMS over-voltage.
	 *
	 * This bit encodes the behavior Average RMS Over Voltage bit from the AC
	 * Alarms Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_AVERAGE_RMS_OVER_VOLTAGE = 16;
	/**
	 * Specifies the average RMS under-voltage.
	 *
	 * This bit encodes the behavior Average RMS Under Voltage bit from the AC
	 * Alarms Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_AVERAGE_RMS_UNDER_VOLTAGE = 32;
	/**
	 * Specifies the extreme RMS over-voltage limit.
	 *
	 * This bit encodes the behavior RMS Extreme Over Voltage bit from the AC
	 * Alarms Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_RMS_EXTREME_OVER_VOLTAGE = 64;
	/**
	 * Specifies the RMS extreme under-voltage limit.
	 *
	 * This bit encodes the behavior RMS Extreme Under Voltage bit from the AC
	 * Alarms Mask subsection B.2.5.2.2.1.
	 */
	public static final int AC_ALARMS_MASK_RMS_EXTREME_UNDER_VOLTAGE = 128;
	/**
	 * These names are the keys under which the attributes listed in the class comment are
	 * published, so renaming one changes the property seen by every consumer of this deviceclass.
	 */
	public static final String PROPERTY_AC_FREQUENCY = "aCFrequency";
	public static final String PROPERTY_NEUTRAL_CURRENT = "neutralCurrent";
	public static final String PROPERTY_TOTAL_ACTIVE_POWER = "totalActivePower";
	public static final String PROPERTY_TOTAL_REACTIVE_POWER = "totalReactivePower";
	public static final String PROPERTY_TOTAL_APPARENT_POWER = "totalApparentPower";
	public static final String PROPERTY_AC_ALARMS_MASK = "aCAlarmsMask";
	public static final String PROPERTY_RMS_EXTREME_OVER_VOLTAGE = "rMSExtremeOverVoltage";
	public static final String PROPERTY_RMS_EXTREME_UNDER_VOLTAGE = "rMSExtremeUnderVoltage";
	/**
	 * Meta information keys for the alarm conditions; each pairs with one bit of the AC alarms
	 * mask, for example aCVoltageOverload with AC_ALARMS_MASK_VOLTAGE_OVERLOAD.
	 */
	public static final String META_INFO_PROPERTY_AC_VOLTAGE_OVERLOAD = "aCVoltageOverload";
	public static final String META_INFO_PROPERTY_AC_CURRENT_OVERLOAD = "aCCurrentOverload";
	public static final String META_INFO_PROPERTY_AC_ACTIVE_POWER_OVERLOAD = "aCActivePowerOverload";
	public static final String META_INFO_PROPERTY_AC_REACTIVE_POWER_OVERLOAD = "aCReactivePowerOverload";
	public static final String META_INFO_PROPERTY_AVERAGE_RMS_OVER_VOLTAGE = "averageRMSOverVoltage";
	public static final String META_INFO_PROPERTY_AVERAGE_RMS_UNDER_VOLTAGE = "averageRMSUnderVoltage";
	/* value of a ZigBee Maximum Voltage attribute, denoting an invalid or not used value */
	public static final double INVALID_VALUE = -1;

	/**
	 * Readings are doubles already scaled to physical units; a reading that is not available may
	 * come back as INVALID_VALUE rather than as a thrown exception.
	 */
	double getACFrequency() throws HomeDeviceException ;
	double getNeutralCurrent() throws HomeDeviceException;
	double getTotalActivePower() throws HomeDeviceException;
	double getTotalReactivePower() throws HomeDeviceException;
	double getTotalApparentPower() throws HomeDeviceException;
	/**
	 * The mask is an OR of the AC_ALARMS_MASK_ bits. For example, 1 | 4 = 5 enables the voltage
	 * and active power overload alarms and disables all others; 255 enables all eight.
	 */
	int getACAlarmsMask() throws HomeDeviceException;
	/**
	* Sets the AC alarms mask value in the AC (AC) attributes of the Electrical
	* Measurement cluster.
	*
	* The alarm mask can consist of one or all of the <code>_MASK</code> of each
	* attribute combined using bitwise operator.
	*
	* If the attribute Electrical Measurement cluster is not supported by the device
	* or it has no AC (AC) attributes a {@link HomeDeviceException} is thrown.
	* @param alarmMask the alarm mask to be set or a combination of alarm masks.
	* @throws HomeDeviceException
	*/
	void setACAlarmsMask(int alarmMask) throws HomeDeviceException;
	/**
	 * Returns the extreme over-voltage threshold in Volts, or INVALID_VALUE when the attribute
	 * holds the not used value.
	 */
	double getRMSExtremeOverVoltage() throws HomeDeviceException;
	/**
	* Sets the voltage RMS average extreme over value of the voltage's RMS average
	* in the AC (AC) attributes of the Electrical Measurement cluster.
	*
	* If the voltage RMS average of the device exceeds this value, the alarm
	* associated with it is generated.
	*
	* @param value
	*            the voltage in Volts.
	* @throws HomeDeviceException
	*             if the AC (AC) attributes of the Electrical Measurement cluster are
	*             unsupported in their entirety.
	* @throws IllegalArgumentException
	*             if the value is invalid.
	*
	*/
	void setRMSExtremeOverVoltage(double value) throws HomeDeviceException;
	/**
	 * Returns the extreme under-voltage threshold in Volts, or INVALID_VALUE when the attribute
	 * holds the not used value.
	 */
	double getRMSExtremeUnderVoltage() throws HomeDeviceException;
	/**
	* Sets the voltage RMS extreme under value of the voltage's RMS average in the
	* AC (AC) attributes of the Electrical Measurement cluster.
	*
	* If the voltage RMS average of the device runs under this value, the alarm
	* associated with it is generated.
	*
	* @param value
	*                 the voltage in Volts.
	* @throws HomeDeviceException
	*                 if the AC (AC) attributes of the Electrical Measurement cluster
	*                 are unsupported in their entirety.
	* @throws IllegalArgumentException
	*                 if the value is invalid.
	*
	*/
	void setRMSExtremeUnderVoltage(double value) throws HomeDeviceException;
}
