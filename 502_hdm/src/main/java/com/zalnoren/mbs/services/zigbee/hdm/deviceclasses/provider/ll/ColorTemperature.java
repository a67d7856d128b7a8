package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ll;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This class represents a home deviceclass for light link device which can
 * change temperature of light. It provides a way of changing the saturation and
 * hue of a color while take the brightness constant.
 * <p>
 * Attributes:
 * <ul>
 * <li>level - the color temperature level
 * <li>step - the step for step up and step down operations
 * </ul>
 * </p>
 * 
 */
@Deprecated
@ProviderType
public interface ColorTemperature {
	/** Represents a property for getting/setting of attribute level. */
	public static final String PROPERTY_LEVEL = "level";
	/**
	 * Represents a property for getting a step for step up and step down
	 * operations
	 */
	public static final String PROPERTY_STEP = "step";
	/**
	 * Color temperature modify for a step up specific period of time: 0x09 Step Up.
	 * The command is received by a device and a color temperature and specific step
	 * mode parameters. The command allow the temperature of the device to be
	 * increased by the number of steps specified, which is same as saying that the
	 * device should bright the color with an increased step. It is followed by a
	 * specified time periods and then stops.
	 */
	public static final String OPERATION_STEP_UP = "stepUp";
	/**
	 * Represent a stepDown operation to which the color temperature reach its
	 * maximum light color.
	 */
	public static final String OPERATION_STEP_DOWN = "stepDown";
	/**
	 * The device moves to a specific color temperature.
	 */
	public static final String OPERATION_SET_LEVEL_WITH_TIME = "setLevelWithTime";
	/**
	 * increases brightness of light for specified value within specified time
	 * period.
	 */
	public static final String OPERATION_STEP_UP_WITH_TIME = "stepUpWithTime";
	/**
	 * decreases brightness of light for specified value within specified time
	 * period.
	 */
	public static final String OPERATION_STEP_DOWN_WITH_TIME = "stepDownWithTime";
	/**
	 * stops any color movement.
	 */
	public static final String OPERATION_STOP_CURRENT_TRANSITION = "stopCurrentTransition";

	/**
	 * Returns an integer representing the step for stepUp and stepDown
	 * operations.
	 * <p>
	 * Note: The value will be positive for the higher temperatures of the light
	 * and negative for lower temperatures.
	 * 
	 * @return the set step.
	 * @throws HomeDeviceException
	 */
	int getStep() throws HomeDeviceException;

	/**
	 * 
	 * @return an integer that represents a level. This level is an integer between
	 *         0 and 254 and it is mapped to the screen luminance range of the
	 *         device. A level of 254 is the brightest level supported, 1 the
	 *         minimum level, 0 is reserved. A value of 255 means that the level is
	 *         undefined.
	 * @throws HomeDeviceException
	 *             on failure to read the value of the color temperature.
	 */
	int getLevel() throws HomeDeviceException;

	/**
	 * This is a blocking method. The method returns after the new value was set or
	 * after a certain time. Setting a level does not imply that there is a
	 * transition between the current level and the target level. If a target value
	 * is 255 it is ignored.
	 * 
	 * @param level
	 *            the desired level value. 0 is minimum level, 254 is maximum level.
	 * @throws HomeDeviceException
	 *             on unsuccessful attempt to change the value of the color
	 *             temperature.
	 * @throws IllegalArgumentException
	 *             if the provided argument is out of range.
	 */
	void setLevel(int level) throws HomeDeviceException;

	/**
	 * Color temperature modify for a step up specific period of time: 0x09 Step
	 * Up..Discrete step up. This is a non-blocking method. The only error that
	 * should be returned by this method is on unsuccessful attempt to change or
	 * read the value of the color mode.
	 * 
	 * @throws HomeDeviceException
	 *             on unsuccessful attempt to change or read the value.
	 */
	void stepUp() throws HomeDeviceException;

	/**
	 * Color temperature modify for a step down specific period of time.
	 * Discrete step down. This is a non-blocking method. The only error that
	 * should be returned by this method is on unsuccessful attempt to change or
	 * read the value of the color mode.
	 * 
	 * @throws HomeDeviceException
	 *             on unsuccessful attempt to change or read the value.
	 */
	void stepDown() throws HomeDeviceException;

	/**
	 * Set an absolute value level to all lamps suited for the operation and fade
	 * from current color temperature to the given destination level within a given
	 * time period. All lamps will start and end their transition at the same time.
	 * <p>
	 * <mark>This is a non-blocking method.</mark>
	 * 
	 * @param level
	 *            absolute value for the levels
	 * @param transitionTime
	 *            - time for transition
	 * @throws HomeDeviceException
	 *             on failure to set the value.
	 */
	void setLevelWithTime(int level, long transitionTime) throws HomeDeviceException;

	/**
	 * Discrete step up with specific step value,step period and total transition
	 * time.
	 * <p>
	 * <mark>This is a non-blocking method.</mark>
	 * 
	 * @param stepTime
	 *            the time for the step up.
	 * @throws HomeDeviceException
	 *             on failure to set the value.
	 */
	void stepUpWithTime(long stepTime) throws HomeDeviceException;

	/**
	 * Discrete step downs with specific step value, step period and total
	 * transition time.
	 * <p>
	 * <mark>This is a non-blocking method.</mark>
	 * 
	 * @param stepTime
	 *            the time for the step down.
	 * @throws HomeDeviceException
	 *             on failure to set the value.
	 */
	void stepDownWithTime(long stepTime) throws HomeDeviceException;

	/**
	 * Stop current movement of colors of the lamp.
	 * <p>
	 * <mark>This is a non-blocking method.</mark>
	 * 
	 * @throws HomeDeviceException
	 */
	void stopCurrentTransition() throws HomeDeviceException;

}
