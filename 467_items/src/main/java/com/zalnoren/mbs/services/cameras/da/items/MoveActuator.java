package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * This device class provides support for the camera moving control.
 * 
 */
@Item
@Name ("Camera Move Actuator")
@Version ("1.0.0")
@Description ("Provides support for the camera moving control.")
public interface MoveActuator extends FunctionalItem {

	/**
	 * Operation to move left
	 */
	public static final String OPERATION_MOVE_LEFT = "moveLeft";

	/**
	 * Operation to move right
	 */
	public static final String OPERATION_MOVE_RIGHT = "moveRight";

	/**
	 * Operation to move up
	 */
	public static final String OPERATION_MOVE_UP = "moveUp";

	/**
	 * Operation to move down
	 */
	public static final String OPERATION_MOVE_DOWN = "moveDown";

	/**
	 * Operation to move the camera to the left direction.
	 * 
	 * @param value specifies a number that represents the number of degrees
	 *        of the camera will move.
	 * @throws IOException if a problem occurred while sending the request to the camera.
	 */
	@Operation
	@Description("Requests the camera to move its focus to the left direction.")
	public void moveLeft(@Description("Specifies the angle change for the camera move operation in degrees.") int value) throws IOException;

	/**
	 * Operation to move the camera to the right direction.
	 * 
	 * @param value specifies a number that represents the number of degrees
	 *        of the camera will move.
	 * @throws IOException if a problem occurred while sending the request to the camera.
	 */
	@Operation
	@Description("Requests the camera to move its focus to the right direction.")
	public void moveRight(@Description("Specifies the angle change for the camera move operation in degrees.") int value) throws IOException;

	/**
	 * Operation to move the camera to the up direction.
	 * 
	 * @param value specifies a number that represents the number of degrees
	 *        of the camera will move.
	 * @throws IOException if a problem occurred while sending the request to the camera.
	 */
	@Operation
	@Description("Requests the camera to move its focus to the up direction.")
	public void moveUp(@Description("Specifies the angle change for the camera move operation in degrees.") int value) throws IOException;

	/**
	 * Operation to move the camera to the down direction.
	 * 
	 * @param value specifies a number that represents the number of degrees
	 *        of the camera will move.
	 * @throws IOException if a problem occurred while sending the request to the camera.
	 */
	@Operation
	@Description("Requests the camera to move its focus to the down direction.")
	public void moveDown(@Description("Specifies the angle change for the camera move operation in degrees.") int value) throws IOException;

}
