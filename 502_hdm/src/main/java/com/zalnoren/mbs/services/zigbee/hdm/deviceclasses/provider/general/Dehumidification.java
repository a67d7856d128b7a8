package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS Dehumidification actuator defines operations and properties to deal with
 * Dehumid implementations. The MBS Dehumidification actuator operations are
 * invoked when the system needs to perform a specific action on the Dehumid
 * device or when it needs to retrieve the associated with this actuator Dehumid
 * properties.
 * <p>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * Dehumidification dehumidifier = (Dehumidification) dehumidifierDevice.getExtension(Dehumidification.NAME);
 * dehumidifier.setRhSetpoint(50);
 * dehumidifier.setHysteresis(10);
 * dehumidifier.setMaxCool(35);
 * &hellip;
 * </pre>
 *
 */
@Deprecated
@ProviderType
public interface Dehumidification extends Actuator {

	/**
	 * unsigned Percentage value Humidity 1% 0x00-0x64 0xff
	 * <b>uint8_t PROPERTY_COOLING</b> 0x0010
	 */
	String PROPERTY_COOLING = "cooling";

	/**
	 * unsigned Percentage value Humidity 1% 0x00-0x64 0xff
	 * <b>uint8_t PROPERTY_RH_SETPOINT</b> 0x0011
	 */
	String PROPERTY_RH_SETPOINT = "rhSetpoint";

	/**
	 * unsigned Percentage value Humidity 1% 0x00-0x64 0xff
	 * <b>uint8_t PROPERTY_HYSTERESIS</b> 0x0012
	 */
	String PROPERTY_HYSTERESIS = "hysteresis";

	/**
	 * unsigned Limiting value Humidity 1% 0x00-0x64 0x64
	 * <b>uint8_t PROPERTY_MAX_COOL</b> 0x0013
	 */
	String PROPERTY_MAX_COOL = "maxCool";

	/**
	 * Gets the relative cooling amount when the device is actively Dehumidifying.
	 *
	 * @return relative cooling amount in percentage value.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             read request is not supported.
	 */
	int getCooling() throws HomeDeviceException;

	/**
	 * Gets the Relative Humidity Setpoint, as used for closed loop Dehumidification.
	 *
	 * @return relative humidity setpoint in percentage value.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             read request is not supported.
	 */
	int getRhSetpoint() throws HomeDeviceException;

	/**
	 * Sets the Relative Humidity Setpoint, as used for closed loop Dehumidification.
	 *
	 * @param value
	 *            the relative humidity setpoint in percentage value.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             write request is not supported.
	 */
	void setRhSetpoint(int value) throws HomeDeviceException;

	/**
	 * Gets the Relative Humidity Hysteresis, as used for closed loop Dehumidification.
	 *
	 * @return relative humidity hysteresis in percentage value.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             read request is not supported.
	 */
	int getHysteresis() throws HomeDeviceException;

	/**
	 * Sets the Relative Humidity Hysteresis, as used for closed loop Dehumidification.
	 *
	 * @param value
	 *            the relative humidity hysteresis in percentage value.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             write request is not supported.
	 */
	void setHysteresis(int value) throws HomeDeviceException;

	/**
	 * Gets the Maximum level of cooling.
	 *
	 * @return maximum level of cooling.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             read request is not supported.
	 */
	int getMaxCool() throws HomeDeviceException;

	/**
	 * Sets the Maximum level of cooling.
	 *
	 * @param value
	 *            the maximum level of cooling.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             write request is not supported.
	 */
	void setMaxCool(int value) throws HomeDeviceException;
}
