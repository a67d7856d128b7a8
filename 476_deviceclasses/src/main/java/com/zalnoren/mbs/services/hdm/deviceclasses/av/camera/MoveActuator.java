package com.zalnoren.mbs.services.hdm.deviceclasses.av.camera;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface representing a Move Actuator device.
 * 
 */
@Deprecated
public interface MoveActuator extends Actuator {
	
	/**
	 * Keys for supported actuator operations.
	 */
	public static final String OPERATION_MOVE_LEFT	= "moveLeft";
	/**
	 * Each operation key matches its method, and every move takes a step count.
	 */
	public static final String OPERATION_MOVE_RIGHT	= "moveRight";
	/**
	 * A negative step count is documented to cause a HomeDeviceException.
	 */
	public static final String OPERATION_MOVE_UP	= "moveUp";
	/**
	 * The size of a step is device defined, not a fixed unit.
	 */
	public static final String OPERATION_MOVE_DOWN	= "moveDown";
	
	/**
	 * Move the camera left with a number of predefined steps.
	 * @param steps number of steps
	 * @throws HomeDeviceException if there is a problem with moving the camera or if the number of steps is negative
	 * if it could not be moved
	 */
	public void moveLeft(int steps) throws HomeDeviceException;
	
	/**
	 * Move the camera right with a number of predefined steps.
	 * @param steps number of steps
	 * @throws HomeDeviceException if there is a problem with moving the camera or if the number of steps is negative
	 * if it could not be moved
	 */
	public void moveRight(int steps) throws HomeDeviceException;
	
	/**
	 * Move the camera up with a number of predefined steps.
	 * @param steps number of steps
	 * @throws HomeDeviceException if there is a problem with moving the camera or if the number of steps is negative
	 * if it could not be moved
	 */
	public void moveUp(int steps) throws HomeDeviceException;
	
	/**
	 * Move the camera down with a number of predefined steps.
	 * @param steps number of steps
	 * @throws HomeDeviceException if there is a problem with moving the camera or if the number of steps is negative
	 * if it could not be moved
	 */
	public void moveDown(int steps) throws HomeDeviceException;
}
