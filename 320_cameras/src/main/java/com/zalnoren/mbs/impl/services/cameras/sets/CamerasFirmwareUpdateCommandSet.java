package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateInfo;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * The class <code>CamerasFirmwareUpdateCommandSet</code> is responsible for
 * executing commands that work with a camera firmware update. This includes the
 * following commands:
 * <ul>
 * <li>"firmware-update" for starting firmware update on camera.</li>
 * <li>"cancel-firmware-update" for cancel firmware update on camera.</li>
 * </ul>
 */
public class CamerasFirmwareUpdateCommandSet implements CommandSet {

	/**
	 * The current {@link CamerasManager}.
	 */
	private CamerasManager cameraMan;

	/**
	 * Information about the current commands.
	 */
	private final CommandInfo[] infos = new CommandInfo[] {new CommandInfo(
			new String[] {"firmware-update", "fwup"},
			"Starts firmware update on camera.", new String[] {"<id>",
					"Identifier of the camera.", "<location>",
					"Location of the new firmware."}), new CommandInfo(
			new String[] {"cancel-firmware-update", "cfwup"},
			"Cancels firmware update on camera.", new String[] {"<id>",
					"Identifier of the camera."})};

	/**
	 * Creates new instance of this class.
	 */
	public CamerasFirmwareUpdateCommandSet(CamerasManager cameraMan) {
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
		if ("firmware-update".equals(command) || "fwup".equals(command)) {
			startFirmwareUpdate(params, writer);
		} else if ("cancel-firmware-update".equals(command)
				|| "cfwup".equals(command)) {
			cancelFirmwareUpdate(params, writer);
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
	 * Executes the "firmware-update" command.
	 * 
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void startFirmwareUpdate(String[] params, PrintStream writer) {
		if (params == null || params.length < 2) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		// The -1 is never printed, since every failed parse returns before the id is used.
		long id = -1;
		try {
			id = CamerasCommandsUtil.parseCameraId(params[0], writer);
		} catch (NumberFormatException nfe) {
			return;
		}

		// The whole parameter array is passed on, with the camera ID expected at index 0 as parsed
		// above.
		FirmwareUpdateControl fwup = (FirmwareUpdateControl) CamerasCommandsUtil
				.getControl(cameraMan, FirmwareUpdateControl.class, params,
						writer);
		// A null control means the helper could not supply one; the method returns with no further
		// output of its own.
		if (fwup == null) {
			return;
		}

		String location = params[1];
		try {
			// Only the location reaches the control; the first and third arguments are always null
			// here.
			fwup.applyFirmware(null, location, null);
			writer.println("Firmware update for camera: " + id
					+ " started from file: " + location);
		} catch (CameraException e) {
			writer.print("Exception occured: ");
			writer.println(e);
		}
	}

	/**
	 * Executes the "cancel-firmware-update" command.
	 * 
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void cancelFirmwareUpdate(String[] params, PrintStream writer) {
		// Only the camera ID is needed, so a single parameter is enough; any extra ones are
		// ignored.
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

		FirmwareUpdateControl fwup = (FirmwareUpdateControl) CamerasCommandsUtil
				.getControl(cameraMan, FirmwareUpdateControl.class, params,
						writer);
		if (fwup == null) {
			return;
		}
		try {
			FirmwareUpdateInfo updateInfo = fwup.cancel();
			// any status other than 4 means the update could not be stopped
			if (updateInfo == null
					|| 4 == updateInfo.getStatus()) {
				writer.println("Firmware update for camera: " + id
						+ " canceled.");
			} else {
				writer.println("Firmware update for camera: " + id + " is "
						+ "already applying on camera. Not canceled!");
			}
		} catch (CameraException e) {
			writer.print("Exception occured: ");
			writer.println(e);
		}
	}
}
