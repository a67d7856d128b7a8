package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.PresetControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * The class <code>CamerasPresetCommandSet</code> is responsible for executing
 * commands that work with a camera preset.
 */
public class CamerasPresetCommandSet implements CommandSet {

	/**
	 * The current {@link CamerasManager}.
	 */
	private CamerasManager cameraMan;

	/**
	 * Information about the current commands.
	 */
	private CommandInfo[] infos = new CommandInfo[] {new CommandInfo(
			new String[] {"listpresets"},
			"List presets.", new String[] {"<id>",
					"Identifier of the camera."}),
					new CommandInfo(
			new String[] {"gotopreset"},
			"Goto preset.", new String[] {"<id>",
					"Identifier of the camera.","<index>",
					"Preset index."}),
					new CommandInfo(
			new String[] {"savepreset"},
			"Save preset.", new String[] {"<id>",
					"Identifier of the camera.", "<index>",
					"Preset index.","[<name>]","Preset name."}),
					new CommandInfo(
			new String[] {"removepreset"},
			"Remove preset.", new String[] {"<id>",
					"Identifier of the camera.", "<index>",
					"Preset index."})
	};

	/**
	 * Creates new instance of this class.
	 */
	public CamerasPresetCommandSet(CamerasManager cameraMan) {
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
		if("listpresets".equals(command))
		{
			list(params, writer);
		}else if("gotopreset".equals(command)){
			gotoPreset(params, writer);
		}else if("savepreset".equals(command)){
			save(params, writer);
	    }else if("removepreset".equals(command)){
	    	remove(params, writer);
		}
	}

	/**
	 * Executes the "listpresets" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void list(String[] params, PrintStream writer) {
		// Unlike the other preset commands, this one checks no parameter count, so a null or empty
		// array goes straight to the control lookup.
		PresetControl presetControl = (PresetControl) CamerasCommandsUtil
				.getControl(cameraMan, PresetControl.class, params, writer);
		if (presetControl == null) {
			return;
		}
		try {
			int[] listIndexes = presetControl.list();
			String[] listNames = presetControl.listNames();
			// Names are read by the same position as the indexes, so listNames() must return at
			// least as many entries as list(), or this loop fails on a missing name.
			for (int i = 0; i < listIndexes.length; i++) {
				writer.println(listIndexes[i]+"="+listNames[i]);
			}

		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

	/**
	 * Executes the "savepreset" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void save(String[] params, PrintStream writer) {

		if (params == null || params.length < 2) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}
		int presetIndex = 0;
		try {
			// The index is parsed before the control is fetched, so a non-numeric index is
			// reported without touching the camera.
			presetIndex = Integer.valueOf(params[1]).intValue();
		} catch (NumberFormatException nfe) {
			writer.print("Failed to parse parameter: ");
			writer.println(params[1]);
			return;
		}
		
		String presetName = null;
		// The name is optional; without a third parameter save() gets null, and any fourth
		// parameter or more is ignored.
		if(params.length > 2){
			presetName = params[2];
		}

		PresetControl presetControl = (PresetControl) CamerasCommandsUtil
				.getControl(cameraMan, PresetControl.class, params, writer);
		if (presetControl == null) {
			return;
		}
		try {
			
			// On success nothing is printed; only a CameraException produces output.
			presetControl.save(presetIndex, presetName);
			
		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

	/**
	 * Executes the "removepreset" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void remove(String[] params, PrintStream writer) {

		if (params == null || params.length < 2) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		int presetIndex = 0;
		try {
			presetIndex = Integer.valueOf(params[1]).intValue();
		} catch (NumberFormatException nfe) {
			writer.print("Failed to parse parameter: ");
			writer.println(params[1]);
			return;
		}

		PresetControl presetControl = (PresetControl) CamerasCommandsUtil
				.getControl(cameraMan, PresetControl.class, params, writer);
		if (presetControl == null) {
			return;
		}
		try {
			
			// Silent on success, like save.
			presetControl.remove(presetIndex);
			
		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

	/**
	 * Executes the "gotopreset" command.
	 * 
	 * @param params the command parameters 
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void gotoPreset(String[] params, PrintStream writer) {

		// Exactly the ID and the index are used; any extra parameters are ignored.
		if (params == null || params.length < 2) {
			writer.println("Not enough parameters passed to execute "
					+ "the command.");
			return;
		}

		int presetIndex = 0;
		try {
			presetIndex = Integer.valueOf(params[1]).intValue();
		} catch (NumberFormatException nfe) {
			writer.print("Failed to parse parameter: ");
			writer.println(params[1]);
			return;
		}

		PresetControl presetControl = (PresetControl) CamerasCommandsUtil
				.getControl(cameraMan, PresetControl.class, params, writer);
		if (presetControl == null) {
			return;
		}
		try {
			
			// Silent on success; only a CameraException is reported.
			presetControl.goTo(presetIndex);
			
		} catch (CameraException ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}

}
