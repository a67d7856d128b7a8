package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.MotionControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * The class <code>CamerasMotionCommandSet</code> is responsible for executing
 * commands that work with a camera motion detection. This includes the
 * following commands:
 * <ul>
 * <li>"start-motion-detection" for starting camera motion detection.</li>
 * <li>"stop-motion-detection" for stopping camera motion detection.</li>
 * </ul>
 */
public class CamerasMotionCommandSet implements CommandSet {

	/**
	 * The current {@link CamerasManager}.
	 */
	private CamerasManager cameraMan;

	/**
	 * Information about the current commands.
	 */
	private final CommandInfo[] infos = new CommandInfo[] {new CommandInfo(
			new String[] {"start-motion-detection", "startmd"},
			"Starts motion detection for wanted camera.", new String[] {"<id>",
					"Identifier of the camera."}), new CommandInfo(
			new String[] {"stop-motion-detection", "stopmd"},
			"Stops motion detection for wanted camera.", new String[] {"<id>",
					"Identifier of the camera."})};

	/**
	 * Creates new instance of this class.
	 */
	public CamerasMotionCommandSet(CamerasManager cameraMan) {
		this.cameraMan = cameraMan;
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
		if ("start-motion-detection".equals(command) || "startmd".equals(command)) {
			startMotionDetection(params, writer);
		} else if ("stop-motion-detection".equals(command) || "stopmd".equals(command)) {
			stopMotionDetection(params, writer);
		}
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
	 * Executes the "start-motion-detection" command.
	 * 
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void startMotionDetection(String[] params, PrintStream writer) {
		// Extra parameters after the ID are ignored by both motion commands.
		if (params == null || params.length < 1) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		long id = -1;
		try {
			// On a parse failure the helper gets the writer, so the message is left to it and this
			// method just stops.
			id = CamerasCommandsUtil.parseCameraId(params[0], writer);
		} catch (NumberFormatException nfe) {
			return;
		}

		// A null control ends the command silently, leaving any message to the helper.
		MotionControl motion = (MotionControl) CamerasCommandsUtil
				.getControl(cameraMan, MotionControl.class, params, writer);
		if (motion == null) {
			return;
		}
		try {
			// The started message is printed only if start() returns without a CameraException.
			motion.start();
			writer.println("Motion detection for camera: " + id + " started.");
		} catch (CameraException e) {
			writer.print("Exception occured: ");
			writer.println(e);
		}
	}
	
	/**
	 * Executes the "stop-motion-detection" command.
	 * 
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void stopMotionDetection(String[] params, PrintStream writer) {
		if (params == null || params.length < 1) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		long id = -1;
		try {
			id = CamerasCommandsUtil.parseCameraId(params[0], writer);
		} catch (NumberFormatException nfe) {
			return;
		}

		MotionControl motion = (MotionControl) CamerasCommandsUtil
				.getControl(cameraMan, MotionControl.class, params, writer);
		if (motion == null) {
			return;
		}
		try {
			// The stopped message is printed only if stop() returns without a CameraException.
			motion.stop();
			writer.println("Motion detection for camera: " + id + " stopped.");
		} catch (CameraException e) {
			writer.print("Exception occured: ");
			writer.println(e);
		}
	}
}
