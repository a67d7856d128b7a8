package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha.em;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
*
* <p>
* The deviceclass class is used to expose methods specific for electrical
* measurement phase.
* </p>
* Attributes:
* <ul>
* <li>
* <p>
* lineCurrent - returns the RMS Current on the line related to this phase's
* phase designation.
*
* The resulting value (Current) is a product of the attributes
* rMSCurrentMultiplier and rMSCurrentDivisor. See B.2.5.2.2.2.rMSCurrentMultiplier and B.2.5.2.2.3.rMSCurrentDivisor.
* </p>
* </li>
* <li>
* <p>
* activeCurrent - returns the Active Current on the line related to this
* phase's phase designation.
*
* The resulting value (Current) is a product of the attributes
* acCurrentMultiplier and acCurrentDivisor. See B.2.5.2.2.4.acCurrentMultiplier and B.2.5.2.2.5.acCurrentDivisor.
* </p>
* </li>
* <li>
* <p>
* reactiveCurrent - returns the Reactive Current on the line related to this
* phase's phase designation.
*
* The resulting value (Current) is a product of the attributes
* acCurrentMultiplier and acCurrentDivisor. See B.2.5.2.2.4.acCurrentMultiplier and B.2.5.2.2.5.acCurrentDivisor.
* </p>
* </li>
* <li>
* <p>
* rMSVoltage - returns the RMS voltage on the line related to this phase's
* phase designation
*
* The resulting value (Voltage) is a product of the attributes
* rMSVoltageMultiplier and rMSVoltageDivisor. See B.2.5.2.2.6.rMSVoltageMultiplier and B.2.5.2.2.7.rMSVoltageDivisor.
* </p>
* </li>
* <li>
* <p>
* rMSCurrent - returns the RMS Current on the line related to this phase's
* phase designation
*
* The resulting value (Current) is a product of the attributes
* rMSCurrentMultiplier and rMSCurrentDivisor. See B.2.5.2.2.2.rMSCurrentMultiplier and B.2.5.2.2.3.rMSCurrentDivisor.
* </p>
* </li>
* <li>
* <p>
* activePower - returns the Active or Real power on the line related to this
* phase's phase designation.
*
* The resulting value (Power) is a product of the attributes acPowerMultiplier
* and acPowerDivisor. See B.2.5.2.2.8.acPowerMultiplier and B.2.5.2.2.9.acPowerDivisor.
*
* Although this essentially constitutes an internal signal, the polarity or
* direction of the Active Power flow MAY be indicated in the sign of the value,
* depending on how the revenue metering informationis conveyed in the encoding
* of the power for transmission. The revenue metering information transmitted
* from the meter in this attribute is ensured to be of positive polarity.
*
* For the polarity of the Active Power flow in this attribute and other
* attributes, see B.2.5.2.3.activePowerPolarity.
* </p>
* </li>
* <li>
* <p>
* reactivePower - returns the Reactive power on the line related to this
* phase's phasedesignation.
*
* The resulting value (Power) is a product of the attributes reactivePower and
* reactivePowerDivisor. See B.2.5.2.2.10.reactivePowerMultiplier and B.2.5.2.2.11.reactivePowerDivisor. It is an
* instantaneous value
*
* Although this essentially constitutes an internal signal, the polarity or
* direction of the Reactive Power flow MAY be indicated in the sign of the
* value, depending on how the revenue metering information is conveyed in the
* encoding of the power for transmission. The revenuemetering information
* transmitted from the meter in this attribute is ensured to be of positive
* polarity.
*
* For the polarity of the Reactive Power flow in this attribute and other
* attributes, see B.2.5.2.3.reactivePowerPolarity.
* </p>
* </li>
* <li>
* <p>
* apparentPower - returns the Apparent or RMS (Vector) power on the line
* related to this phase's phase designation.
*
* The resulting value (Power) is a product of the attributes apparentPower and
* apparentPowerDivisor. See B.2.5.2.2.12.apparentPowerMultiplier and
* B.2.5.2.2.13.apparentPowerDivisor.
*
* Although this essentially constitutes an internal signal, the polarity or
* direction of the Apparent Power flow MAY be indicated in the sign of the
* value, depending on how the revenue metering information is conveyed in the
* encoding of the power for transmission. The revenuemetering information
* transmitted from the meter in this attribute is ensured to be of positive
* polarity.
*
* For the polarity of the Apparent Power flow in this attribute and other
* attributes, see B.2.5.2.3.apparentPowerPolarity.
* </p>
* </li>
* <li>
* <p>
* powerFactor - returns the Power factor on the line related to this phase's
* phase designation.
* </p>
* </li>
* </ul>
*
*/
@Deprecated
@ProviderType
public interface PhaseElectricalMeasurement {
	/*
	 * Statuses reflecting which phase this object represents.
	 */
	public static final String TYPE_PHASE_A = "Phase A";
	/**
	 * Each of these phase designations identifies which line a given object measures. Single Phase
	 * is used when the meter has no separate phases A, B and C.
	 */
	public static final String TYPE_PHASE_B = "Phase B";
	public static final String TYPE_PHASE_C = "Phase C";
	public static final String TYPE_SINGLE_PHASE = "Single Phase";
	/* Properties */
	public static final String PROPERTY_LINE_CURRENT = "lineCurrent";
	/**
	 * The keys name the attributes in the class comment. The values are already scaled by the
	 * cluster's multiplier and divisor, so callers must not apply that scaling again.
	 */
	public static final String PROPERTY_ACTIVE_CURRENT = "activeCurrent";
	public static final String PROPERTY_REACTIVE_CURRENT = "reactiveCurrent";
	public static final String PROPERTY_RMS_VOLTAGE = "rMSVoltage";
	public static final String PROPERTY_RMS_CURRENT = "rMSCurrent";
	public static final String PROPERTY_ACTIVE_POWER = "activePower";
	public static final String PROPERTY_REACTIVE_POWER = "reactivePower";
	public static final String PROPERTY_APPARENT_POWER = "apparentPower";
	/**
	 * The power factor key is the only one read as an int; it is not scaled like the current,
	 * voltage and power values.
	 */
	public static final String PROPERTY_POWER_FACTOR = "powerFactor";
	/* value of a ZigBee Maximum attribute, denoting an invalid or not used value */
	public static final double INVALID_VALUE = -1;

	/**
	 * Each getter returns the scaled value for this object's phase only, or INVALID_VALUE when the
	 * attribute is unsupported or not used.
	 */
	double getLineCurrent() throws HomeDeviceException;
	double getActiveCurrent() throws HomeDeviceException;
	double getReactiveCurrent() throws HomeDeviceException;
	double getRMSVoltage() throws HomeDeviceException;
	double getRMSCurrent() throws HomeDeviceException;
	/**
	 * The sign of a power value may carry the flow direction, so a negative result can be valid
	 * data and should not be treated as an error. Only -1 exactly matches INVALID_VALUE.
	 */
	double getActivePower() throws HomeDeviceException;
	double getReactivePower() throws HomeDeviceException;
	double getApparentPower() throws HomeDeviceException;
	/**
	 * Returned as an int without multiplier or divisor scaling, unlike the double readings above.
	 */
	int getPowerFactor() throws HomeDeviceException;

}
