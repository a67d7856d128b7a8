package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * DoorActuator interface represents a door actuator. The actuator
 * can be locked or unlocked by using the 'lock' and 'unlock' operations.
 * The desired state can be set by using the 'state' property. The 
 * current state can be get using the 'getState' method.
 *
 */
@Deprecated
public interface DoorActuator extends Actuator {
	/**
	 * The door is locked
	 */
	public static final int DOOR_LOCKED = 0;

	/**
	 * The door is unlocked
	 */
	public static final int DOOR_UNLOCKED = 1;

	/**
	 * The door is jammed
	 */
	public static final int DOOR_JAMMED = 2;

	/**
	 * The door is forced open
	 */
	public static final int DOOR_FORCED_OPEN = 3;

	/**
	 * The door is unspecified (for example, not fully locked, opened, etc.)
	 */
	public static final int UNSPECIFIED_STATE = 4; 

	/**
	 * The "state" read-write property represents whether the door is 
	 * currently in a locked or unlocked state.
	 */
	public static final String PROPERTY_DOOR_STATE = "state";

	/**
	 * Operation which locks the door.
	 */
	public static final String OPERATION_LOCK = "lock";

	/**
	 * Operation which unlocks the door.
	 */
	public static final String OPERATION_UNLOCK = "unlock";

	/**
	 * Returns the state of the door. Doors that have 
	 * latches should represent the latch state.
	 *   
	 * @return the state : DOOR_LOCKED, DOOR_UNLOCKED, DOOR_JAMMED, DOOR_FORCED_OPEN, UNSPECIFIED_STATE
	 * @throws HomeDeviceException - if the state of the door cannot be read from the device.
	 */
	public int getState() throws HomeDeviceException;

	/**
	 * Locks the door.
	 * 
	 * @throws HomeDeviceException - if the door cannot be locked.
	 */
	public void lock() throws HomeDeviceException;

	/**
	 * Unlocks the door.
	 * 
	 * @throws HomeDeviceException - if the door cannot be unlocked.
	 */
	public void unlock() throws HomeDeviceException;
}
