package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS Fan actuator defines operations and properties to deal with
 * Fan implementations. The MBS Fan actuator operations are
 * invoked when the system needs to perform a specific action on the Fan
 * device or when it needs to retrieve the associated with this actuator Fan
 * properties.
 * <p>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * FanActuator fan = (FanActuator) fanDevice.getExtension(FanActuator.NAME);
 * fan.setMode(5);
 * fan.setModeSequence(3);
 * &hellip;
 * </pre>
 *
 */


@Deprecated
@ProviderType
public interface FanActuator extends Actuator {

	/**
	 * unsigned Enumeration 0 Off
	 * <b>MODE_OFF</b> = 0x0;
	 */
	public static final int MODE_OFF = 0x0;

	/**
	 * unsigned Enumeration 1 Low
	 * <b>MODE_LOW</b> = 0x1;
	 */
	public static final int MODE_LOW = 0x1;

	/**
	 * unsigned Enumeration 2 Medium
	 * <b>MODE_MEDIUM</b> = 0x2;
	 */
	public static final int MODE_MEDIUM = 0x2;

	/**
	 * unsigned Enumeration 3 High
	 * <b>MODE_HIGH</b> = 0x3;
	 */
	public static final int MODE_HIGH = 0x3;

	/**
	 * unsigned Enumeration 4 On
	 * <b>MODE_ON</b> = 0x4;
	 */
	public static final int MODE_ON = 0x4;

	/**
	 * unsigned Enumeration 5 Auto
	 * <b>MODE_AUTO</b> = 0x5;
	 */
	public static final int MODE_AUTO = 0x5;

	/**
	 * unsigned Enumeration 6 Smart
	 * <b>MODE_SMART</b> = 0x6;
	 */
	public static final int MODE_SMART = 0x6;

	/**
	 * unsigned Enumeration 0 Low/Med/High
	 * <b>SEQUENCE_LOW_MED_HIGH</b> = 0x0;
	 */
	public static final int SEQUENCE_LOW_MED_HIGH = 0x0;

	/**
	 * unsigned Enumeration 1 Low/High
	 * <b>SEQUENCE_LOW_HIGH</b> = 0x1;
	 */
	public static final int SEQUENCE_LOW_HIGH = 0x1;

	/**
	 * unsigned Enumeration 2 Low/Med/High/Auto
	 * <b>SEQUENCE_LOW_MED_HIGH_AUTO</b> = 0x2;
	 */
	public static final int SEQUENCE_LOW_MED_HIGH_AUTO = 0x2;

	/**
	 * unsigned Enumeration 3 Low/High/Auto
	 * <b>SEQUENCE_LOW_HIGH_AUTO</b> = 0x3;
	 */
	public static final int SEQUENCE_LOW_HIGH_AUTO = 0x3;

	/**
	 * unsigned Enumeration 4 On/Auto
	 * <b>SEQUENCE_ON_AUTO</b> = 0x4;
	 */
	public static final int SEQUENCE_ON_AUTO = 0x4;

	/**
	 * <b>uint8_t PROPERTY_MODE</b> = "mode";
	 */
	public static final String PROPERTY_MODE = "mode";

	/**
	 * <b>uint8_t PROPERTY_MODE_SEQUENCE</b> = "modeSequence";
	 */
	public static final String PROPERTY_MODE_SEQUENCE = "modeSequence";

	/**
	 * Gets the current speed mode of the fan.
	 *
	 * @return MODE_OFF, MODE_LOW, MODE_MEDIUM, MODE_HIGH, MODE_ON, MODE_AUTO or MODE_SMART.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             read request is not supported.
	 */
	int getMode() throws HomeDeviceException;

	/**
	 *
	 * Sets the current speed mode of the fan.
	 *
	 * @param value
	 *            MODE_OFF, MODE_LOW, MODE_MEDIUM, MODE_HIGH, MODE_ON, MODE_AUTO or MODE_SMART.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             write request is not supported.
	 */
	void setMode(int value) throws HomeDeviceException;

	/**
	 * Gets the sequence number that is supported by the fan.
	 *
	 * @return SEQUENCE_LOW_MED_HIGH, SEQUENCE_LOW_HIGH, SEQUENCE_LOW_MED_HIGH_AUTO,
	 *         SEQUENCE_LOW_HIGH_AUTO or SEQUENCE_ON_AUTO
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             read request is not supported.
	 */
	int getModeSequence() throws HomeDeviceException;

	/**
	 * Sets the sequence number that is supported by the fan.
	 *
	 * @param value
	 *            SEQUENCE_LOW_MED_HIGH, SEQUENCE_LOW_HIGH, SEQUENCE_LOW_MED_HIGH_AUTO,
	 *            SEQUENCE_LOW_HIGH_AUTO or SEQUENCE_ON_AUTO
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the device or if the
	 *             write request is not supported.
	 */
	void setModeSequence(int value) throws HomeDeviceException;
}
