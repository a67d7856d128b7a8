package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.control.StreamProfilesControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

/**
 * The class <code>CamerasProfilesCommandSet</code>  is responsible for
 * executing commands that work with profiles. This includes the "profiles" command
 * for revieving information about available profiles.
 */
public class CamerasProfilesCommandSet implements CommandSet {

	/**
	 * The current {@link CamerasManager}.
	 */
	private CamerasManager cameraMan;

	/**
	 * Information about the current commands.
	 */
	private CommandInfo[] infos = new CommandInfo[] {new CommandInfo(
			new String[] {"profiles"},
			"List camera profiles.", new String[] {"<id>",
					"Identifier of the camera.", 
					"<key=value>",
					"A space separated list of key=value for filtering."}),
					new CommandInfo(
			new String[] {"profileupdate"},
			"Update  camera profile.", new String[] {"<id>",
					"Identifier of the camera.",
					"<name>",
					"Profile name.","<key=value>",
					"A space separated list of key=value."})
	};
	

	/**
	 * Creates new instance of this class.
	 */
	public CamerasProfilesCommandSet(CamerasManager cameraMan) {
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
		if("profiles".equals(command)){
			profiles(params, writer);
		}else if ("profileupdate".equals(command)){
			updateProfile(params, writer);
		}

	}

	/**
	 * Executes the "profileupdate" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void updateProfile(String[] params, PrintStream writer) {

		// Key=value pairs are optional here; with only an ID and a name, the profile is read and
		// written back unchanged.
		if (params == null || params.length < 2) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}
		String profileName = params[1];

		// A null map signals a parse failure, reported through the writer, and the command stops
		// before touching the camera.
		Map props = CamerasCommandsUtil.getCommandParameters(params, 2, writer);
		if (props == null) {
			return;
		}

		StreamProfilesControl profileControl = (StreamProfilesControl) CamerasCommandsUtil
				.getControl(cameraMan, StreamProfilesControl.class, params,
						writer);
		if (profileControl == null) {
			return;
		}
		try {
			StreamProfile profile = profileControl.getProfile(profileName);
			if (profile != null) {
				// Every given key is set before a single updateProfile call, so the camera sees
				// all changes together or, on an exception, possibly none.
				Iterator i = props.keySet().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String value = (String) props.get(key);
					profile.setProperty(key, value);
				}
				profileControl.updateProfile(profile);
			} else {
				writer.println("Unknown profile: " + profileName);
			}
		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

	/**
	 * Executes the "profiles" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void profiles(String[] params, PrintStream writer) {

		if (params == null || params.length < 1) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		StreamProfilesControl profileControl = (StreamProfilesControl) CamerasCommandsUtil
				.getControl(cameraMan, StreamProfilesControl.class, params,
						writer);
		if (profileControl == null) {
			return;
		}

		// Unlike updateProfile, a null result here is not checked and goes straight to list() as
		// the filter.
		Map props = CamerasCommandsUtil.getCommandParameters(params, 1, writer);
		try {
			String[] profileNames = profileControl.list(props);
			// An empty array prints nothing at all, while null prints "No profiles".
			if (profileNames == null) {
				writer.println("No profiles");
			} else {
				for (int i = 0; i < profileNames.length; i++) {
					StreamProfile profile = profileControl
							.getProfile(profileNames[i]);
					dumpProfile(profile, writer);
				}
			}
		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

	/**
	 * Prints the selected profile properties.
	 * 
	 * @param profile the selected profile
	 * @param writer the <code>PrintStream</code> to which print the profiles
	 *        information
	 */
	private void dumpProfile(StreamProfile profile, PrintStream writer) {
		Map profilesProps = profile.getProperties();
		// A blank line separates the profiles when several are printed.
		writer.println("");
		writer.println(profile.getName() + " " 
				+ ("image".equals(profile.getType()) ? "IMAGE" : "VIDEO"));
		Iterator i = profilesProps.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next(); 
			String value = (String) profilesProps.get(key);
			writer.println(" " + key + ": " + value);
		}
	}

}
