package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS color actuator defines operations and properties to deals with color actuator device.
 * The MBS color actuator operations are invoked when the system needs to perform a specific action on the device
 * or when it needs to retrieve the associated with this actuator device properties.
 * <p>
 * State diagram:
 * <p>
 * \image html MbsColorActuator.jpg
 * <p>
 * Code example:
 * 
 * <pre>
 * &hellip;
 * ColorActuator colorActuator = (ColorActuator)hdm.getHomeDevice(deviceUID).getExtension(ColorActuator.NAME);
 * colorActuator.moveToColor(1, 1, 0);
 * colorActuator.moveColor(2, 2); 
 * colorActuator.stepColor(2, 2, 0);
 * &hellip;
 * </pre>
 * 
 * @see Actuator
 */
@Deprecated
@ProviderType
public interface ColorActuator extends Actuator {

	/**
	 * Current value of the X color coordinate. The allowable range of X is 0 to 65279.
	 * <b>uint16_t PROPERTY_CURRENT_X</b> 0x0000
	 */
	String PROPERTY_CURRENT_X = "currentX";

	/**
	 * Current value of the y color coordinate. The allowable range of Y is 0 to 65279.
	 * <b>uint16_t PROPERTY_CURRENT_Y</b> 0x0001
	 */
	String PROPERTY_CURRENT_Y = "currentY";

	/**
	 * Current value of the color temperature expressed in mireds (reciprocal megakelvins). If this value is write-enabled then writing
	 * this attribute SHALL be performed as described in Section 3.2.2.1. The allowable range of color temperature is the range of
	 * color temperatures that the device is physically capable of; this range MAY be a subset of the full possible range of
	 * 0x0001 to 0xfeff. If so, writing a value outside of the allowable range returns status code INVALID_VALUE and writing a
	 * value inside the allowable range SHALL cause the value to be set to the device's maximum or minimum color temperature as
	 * appropriate. The maximum and minimum possible values are given by the ColorTempPhysicalMin (Section 5.2.2.1.14) and
	 * ColorTempPhysicalMax (Section 5.2.2.1.15) attributes. If either the ColorTempPhysicalMin or ColorTempPhysicalMax attributes are 
	 * not implemented then the minimum and maximum possible values are 0x0000 and 0xffff respectively
	 * <br>
	 * <b>uint16_t PROPERTY_COLOR_TEMPERATURE</b> 0x0007
	 */
	String PROPERTY_COLOR_TEMPERATURE = "colorTemperature";

	/** 
	 * slowly move to a color over the communications network.
	 */
	String OPERATION_MOVE_TO_COLOR = "moveToColor";

	/** slowly move to a color temperature over the communications network.
	 */
	String OPERATION_MOVE_TO_COLOR_TEMPERATURE = "moveToColorTemperature";

	/**
	 * moveColor command allows a device to smoothly start changing the light output color at a specified rate in steps.
	 */
	String OPERATION_MOVE_COLOR = "moveColor";

	/**
	 * stepColor allows a device to change the light output color with repeated commands. 
	 */
	String OPERATION_STEP_COLOR = "stepColor";
	
	/**
	 * Gets the current string of the X color coordinate attribute.
	 * The allowable range of X is 0 to 65279.
	 * 
	 * @return the x coordinate
	 * @throws HomeDeviceException
	 */
	int getCurrentX() throws HomeDeviceException;
	
	/**
	 * Gets the current string of the Y color coordinate attribute.
	 * The allowable range of Y is 0 to 65279.
	 * 
	 * @return the y coordinate
	 * @throws HomeDeviceException
	 */
	int getCurrentY() throws HomeDeviceException;

	/**
	 * Gets the current string of the current string of the color
	 * temperature in mirecks units.
	 * 
	 * @return the color temperature
	 * @throws HomeDeviceException
	 */
	double getColorTemperature() throws HomeDeviceException;

	/**
	 * The MoveToColor command will move to a color over a specified number of seconds.
	 * <p>
	 * Example: "moveToColor [cieX = 10, cieY = 12, transitionTime = 16]"
	 * 
	 * @param x Target color value X coordinate. 0 &le; x &le; 65278.
	 * @param y Target color value Y coordinate. 0 &le; y &le; 65278.
	 * @param transitionTime The time in tens of a second, to make the transition.
	 * @throws HomeDeviceException
	 */
	void moveToColor(int x, int y, int transitionTime) throws HomeDeviceException;

	/**
	 * The MoveToColorTemperature command will move to a specified color temperature over a specified number of seconds.
	 * <p>
	 * Example: "moveToColorTemperature [colorTemperature = 12, transitionTime = 16]"
	 * 
	 * @param colorTemperature Target color temperature value in mirecks units.
	 * @param transitionTime The time in tens of a second, to make the transition.
	 * @throws HomeDeviceException
	 */
	void moveToColorTemperature(double colorTemperature, int transitionTime) throws HomeDeviceException;

	/**
	 * The MoveColor command allows a device to smoothly start changing the light output color at a specified rate in steps.
	 * <p>
	 * Example: "moveColor [cieX = 10, cieY = 12]"
	 * 
	 * @param cieX Rate of color change in the X axis, expressed in steps per second as an unsigned 16-bit.
	 * @param cieY Rate of color change in the Y axis, expressed in steps per second as an unsigned 16-bit.
	 * @throws HomeDeviceException
	 */
	void moveColor(int cieX, int cieY) throws HomeDeviceException;

	/**
	 * The StepColor command allows a device to change the light output color with repeated commands.
	 * <p>
	 * Example: "stepColor [cieX = 10, cieY = 12, transitionTime = 16]"
	 * 
	 * @param cieX Change to be added to the color in X.
	 * @param cieY Change to be added to the color in Y.
	 * @param transitionTime The time in tens of a second, to make the transition.
	 * @throws HomeDeviceException
	 */
	void stepColor(int cieX, int cieY, int transitionTime) throws HomeDeviceException;
}
