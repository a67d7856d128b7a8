package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Blinds interface represents a blinds type device, which can open or close
 */
@Deprecated
public interface Blinds extends Actuator {
	/**
	 * Property, representing the position of the blinds in level of openness or
	 * closeness. The blinds are totally closed when the level is 0 and
	 * totally open when the level is 100
	 */
	public static final String PROPERTY_LEVEL = "level";

	/**
	 * Property, representing the rotation angle of the slats in degrees (for blinds with slats)
	 */
	public static final String PROPERTY_ANGLE = "angle";

	/**
	 * Property, representing the movement state of the blinds
	 */
	public static final String PROPERTY_MOVEMENT_STATE = "movementState";

	/**
	 * Constant representing the stopped movement state
	 */
	public static final int MOVEMENT_STOPPED = 0;
    
	/**
	 * Constant representing the up going movement state
	 */
	public static final int MOVEMENT_UP = 1;
    
	/**
	 * Constant representing the down going movement state
	 */
	public static final int MOVEMENT_DOWN = 2;

	/**
	 * The operation for down going blinds
	 */
	public static final String OPERATION_START_DOWN_MOVEMENT = "startDownMovement";

	/**
	 * The operation for up going blinds
	 */
	public static final String OPERATION_START_UP_MOVEMENT = "startUpMovement";

	/**
	 * The operation to stop blinds movement
	 */
	public static final String OPERATION_STOP_MOVEMENT = "stopMovement";

	/**
	 * Returns the position of the blinds in level of openness or closeness. The
	 * blinds are totally closed when the level is 0 and totally open when the
	 * level is 100
	 * 
	 * @return the position of the blinds
	 * @throws HomeDeviceException - if the level cannot be read from the device
	 */ 
	public int getLevel() throws HomeDeviceException;

	/**
	 * Sets the position of the blinds in level of openness or closeness. The
	 * blinds are totally closed when the level is 0 and totally open when the
	 * level is 100
	 * 
	 * @param level - the desired position of the blinds
	 * @throws HomeDeviceException - if the level cannot be set to the device
	 */ 
	public void setLevel (int level) throws HomeDeviceException;

	/** 
	 * Returns the rotation angle of the slats in degrees. If no more than 5° 
	 * degrees of rotation are available, the range may be represented as 0 to 50. 
	 * In this case there has to be a resolution of 0.1°. 0° is horizontal and 90° 
	 * vertical. Below -90° and above 90° the shutter is totally closed 
	 * (fully covered with slats).
	 * 
	 * @return the angle of rotation of the slats in degrees
	 * @throws HomeDeviceException - if the angle of the slats cannot be read from the device
	 */
	public int getAngle() throws HomeDeviceException;

	/** 
	 * Sets the rotation angle of the slats in degrees. If no more than 5° 
	 * degrees of rotation are available, the range may be represented as 0 to 50. 
	 * In this case there has to be a resolution of 0.1°. 0° is horizontal and 90° 
	 * vertical. Below -90° and above 90° the shutter is totally closed 
	 * (fully covered with slats).
	 * 
	 * @param angle - the desired angle of rotation of the slats
	 * @throws HomeDeviceException - if the angle of the slats cannot be set to the device
	 */
	public void setAngle(int angle) throws HomeDeviceException;

	/**
	 * Returns the movement state of the blinds
	 * 
	 * @return the movement state as one of MOVEMENT_STOPPED, MOVEMENT_UP, MOVEMENT_DOWN
	 * @throws HomeDeviceException - if the movement state cannot be read from the device
	 */ 
	public int getMovementState() throws HomeDeviceException;

	/**
	 * Opens the blinds
	 * 
	 * @throws HomeDeviceException - if the blinds cannot be opened
	 */ 
	public void startUpMovement() throws HomeDeviceException;

	/**
	 * Closes the blinds
	 * 
	 * @throws HomeDeviceException - if the blinds cannot be closed
	 */ 
	public void startDownMovement() throws HomeDeviceException;

	/**
	 * Stops the movement of the blinds
	 * 
	 * @throws HomeDeviceException - if the blinds cannot be stopped
	 */ 
	public void stopMovement() throws HomeDeviceException;
}
