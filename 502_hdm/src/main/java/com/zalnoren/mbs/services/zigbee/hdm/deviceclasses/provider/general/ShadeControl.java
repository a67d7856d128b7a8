package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS shade configuration actuator defines operations and properties to deals with
 * shade configuration devices implementation. The MBS shade configuration actuator operations are
 * invoked when the system needs to perform a specific action on the multistate device
 * or when it needs to retrieve the associated with this actuator device properties.
 * <p>
 * 
 * Code example:
 * 
 * <pre>
 * &hellip;
 * ShadeControl shadeControl = (ShadeControl) device.getExtension(ShadeControl.NAME);
 * if (shadeControl != null) {
 *    shadeControl.setClosedLimit(10);
 * }
 * &hellip;
 * </pre>
 * 
 * @see Actuator
 */
@Deprecated
@ProviderType
public interface ShadeControl extends Actuator {

	/**
	 * uint8 Enumeration 0x00 Normal Operations Mode
	 * <b>uint8 MODE_NORMAL</b> = 0x0;
	 */
	public static final int MODE_NORMAL = 0x0;

	/**
	 * uint8 Enumeration 0x01 Configure Mode
	 * <b>uint8 MODE_CONFIGURE</b> = 0x1;
	 */

	public static final int MODE_CONFIGURE = 0x1;

	/**
	 * <b>map8 PROPERTY_STATUS</b> = 0x0000;
	 */
	public static final String PROPERTY_STATUS = "status";

	/**
	 * <b>uint8_t PROPERTY_CLOSED_LIMIT</b> = 0x0001;
	 */
	public static final String PROPERTY_CLOSED_LIMIT = "closedLimit";

	/**
	 * <b>uint8 PROPERTY_MODE</b> = 0x0012;
	 */
	public static final String PROPERTY_MODE = "mode";

	/**
	 * Bit 0 Operational Status 0 Shade is not fully operational 1 Shade is fully operational
	 */
	public static final int STATUS_SHADE_OPERATIONAL_MASK = 0x0001;
	/**
	 * Bit 1 Adjusting 0 Shade is not adjusting 1 Shade is adjusting
	 */
	public static final int STATUS_SHADE_ADJUSTING_MASK = 0x0002;

	/**
	 * Bit 2 Direction of Travel 0 Opening 1 Closing
	 */
	public static final int STATUS_SHADE_DIRECTION_MASK = 0x0004;
	/**
	 * Bit 3 Forward Direction of Motor 0 Normal 1 Reverse
	 */
	public static final int STATUS_SHADE_FORWARD_DIRECTION_OF_MOTOR_MASK = 0x0008;
	/**
	 * Bit 4 - 7 Reserved
	 */

	/**
	 * Gets current status of shade.
	 * 
	 * @return unsigned Bitmap 8 as integer
	 * @throws HomeDeviceException	if there is any internal error in the communication with the device or if the read request is not supported.
	 */
	public int getStatus() throws HomeDeviceException;

	/**
	 * Sets current status of shade.
	 * 
	 * @param status the value to be set
	 * @throws HomeDeviceException if there is any internal error in the communication with the device or if the write request is not supported.
	 */
	public void setStatus(int status) throws HomeDeviceException;

	/**
	 * Gets the position in centimeters at which the shade flapping will stop using the move down command over the communications network
	 * 
	 * @return closed limit in centimeters.
	 * @throws HomeDeviceException if there is any internal error in the communication with the device or if the read request is not supported.
	 */
	public int getClosedLimit() throws HomeDeviceException;

	/**
	 * Sets the closed limit Standard Turning.
	 * 
	 * @param closedLimit the value to be set
	 * @throws HomeDeviceException	if there is any internal error in the communication with the device or if the write request is not supported.
	 */
	public void setClosedLimit(int closedLimit) throws HomeDeviceException;

	/**
	 * Gets current mode of shade.
	 * 
	 * @return unsigned Enumeration 0-form Normal Operations Mode 1-form Configure Mode
	 * @throws HomeDeviceException 	if there is any internal error in the communication with the device or if the read request is not supported.
	 */
	public int getMode() throws HomeDeviceException;

	/**
	 * Sets current mode of shade.
	 * 
	 * @param mode the value to be set
	 * @throws HomeDeviceException if there is any internal error in the communication with the device or if the write request is not supported.
	 */
	public void setMode(int mode) throws HomeDeviceException;
}
