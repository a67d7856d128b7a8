package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.MoveControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * The class <code>CamerasMoveCommandSet</code> is responsible for executing
 * commands that work with a camera move left,right,up or down.
 */
public class CamerasMoveCommandSet implements CommandSet {

	/**
	 * The current {@link CamerasManager}.
	 */
	private CamerasManager cameraMan;

	/**
	 * Information about the current commands.
	 */
	private CommandInfo[] infos = new CommandInfo[] {new CommandInfo(
			new String[] {"move"},
			"Moves a camera left, right, up or down.", new String[] {"<id>",
					"Identifier of the camera.",
					"<left/right/up/down>",
					"In which direction to move.",
					"<degrees>",
					"Specifies the angle change for the cameras move operation " +
							"-its value must be a non negative integer number. " +
							"If the given degrees are 0 then default camera " +
							"settings will be used."})};

	/**
	 * Creates new instance of this class.
	 */
	public CamerasMoveCommandSet(CamerasManager cameraMan) {
		this.cameraMan = cameraMan;
	}

	/**
	 * Returns the information about the commands.
	 * 
	 * @return the information about the commands
	 */
	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	/**
	 * Executes the given command with the given parameters and printing the
	 * result to the given <code>PrintStream</code>.
	 * 
	 * @param command the command to execute
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		if ("move".equals(command)) {
			move(params, writer);
		}
	}

	/**
	 * Executes the "move" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void move(String[] params, PrintStream writer) {
		if (params == null || params.length < 3) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		// Exactly three parameters are accepted: ID, direction and degrees.
		if (params.length > 3) {
			writer.println("Too many parameters passed.");
			return;
		}

		int degrees = 0;
		try {
			// Negative values parse without error and are passed straight to the control; the
			// description asks for non-negative numbers and reads 0 as the camera default.
			degrees = Integer.valueOf(params[2]).intValue();
		} catch (NumberFormatException nfe) {
			writer.print("Failed to parse parameter: ");
			writer.println(params[2]);
			return;
		}

		// The degrees are parsed before the control is fetched, so a bad number is reported
		// without any lookup of the camera.
		MoveControl move = (MoveControl) CamerasCommandsUtil.getControl(cameraMan,
				MoveControl.class, params, writer);
		if (move == null) {
			return;
		}

		try {
			// Matching is case-sensitive, so "Left" falls through to the invalid-parameter
			// message, and that check happens only after the control lookup.
			if ("left".equals(params[1])) {
				move.left(degrees);
				writer.print("Camera moved ");
				writer.println("left");
			} else if ("right".equals(params[1])) {
				move.right(degrees);
				writer.print("Camera moved ");
				writer.println("right");
			} else if ("up".equals(params[1])) {
				move.up(degrees);
				writer.print("Camera moved ");
				writer.println("up");
			} else if ("down".equals(params[1])) {
				move.down(degrees);
				writer.print("Camera moved ");
				writer.println("down");
			} else {
				writer.print("Invalid paramater: ");
				writer.println(params[1]);
			}
		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

}
