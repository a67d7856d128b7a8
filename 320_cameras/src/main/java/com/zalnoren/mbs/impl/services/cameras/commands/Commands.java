package com.zalnoren.mbs.impl.services.cameras.commands;

import com.zalnoren.mbs.impl.services.cameras.sets.CamerasDriversCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasFirmwareUpdateCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasManagementCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasMotionCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasMoveCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasPresetCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasProfilesCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasRecordCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasURLCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CamerasZoomCommandSet;
import com.zalnoren.mbs.impl.services.cameras.sets.CommandsHttpCommandSet;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of the cameras pluggable commands group
 */
class Commands implements PluggableCommands {
	/** camera manager service */
	private CamerasManager cameraMan;
	/** the name of the cameras pluggable commands group */
	public static final String GROUP_NAME = "cameras";
	/**
	 * the description message of the cameras pluggable commands group
	 */
	public static final String GROUP_HELP_MESSAGE = "Holds the cameras commands";
	/*
	 * the commands are built incrementally: every command set is added
	 * and the commands are set as keys and the corresponding command sets as
	 * values
	 */
	private Map commandNameToCommand;
	/*
	 * the commands are built incrementally: every command set is added and it's command info is 
	 * added to this collection
	 */
	private Vector commandInfos;
	/**
	 * the cache of the registered camera drivers
	 */
	private CamerasDriversCache cameraDriversCache;
	/**
	 * the commands that support the record functionality
	 */
	private CamerasRecordCommandSet recordSet;

	/**
	 * {@link Commands} constructor
	 *
	 * @param cameraMan the camera manager service
	 */
	public Commands(CamerasManager cameraMan) {
		this.cameraMan = cameraMan;
	} 
	
	/**
	 * @return the name of the cameras pluggable commands group
	 * @see Commands#GROUP_NAME
	 */
	public String getGroupName() {
		return GROUP_NAME;
	}

	/**
	 * @return the description message of the cameras pluggable commands group
	 * @see Commands#GROUP_HELP_MESSAGE
	 */
	public String getGroupHelpMessage() {
		return GROUP_HELP_MESSAGE;
	}

	/**
	 * @return the command info of every command supported by the cameras pluggable 
	 * commands group
	 */
	public CommandInfo[] getCommandsInfo() {
		// Command sets are built on first use rather than in the constructor, so failures show up
		// when a command runs.
		initCommands();
		
		CommandInfo[] commandsInfo = new CommandInfo[commandInfos.size()];
		return (CommandInfo[]) commandInfos.toArray(commandsInfo);
	}

	/**
	 * Executes a camera related command
	 *
	 * @param command the name of the command to be executed
	 * @param params the arguments of the command to be executed
	 * @param writer the {@link java.io.PrintStream} to be used for printing the output of the command
	 */
	public void executeCommand(String command, String[] params, PrintStream  writer) {
		try {
			initCommands();
		} catch (RuntimeException e) {
			// Resetting the map makes the next call try a full rebuild instead of using a partly
			// filled map.
			commandNameToCommand = null;
			writer.println("Exception while initing commands: ");
			e.printStackTrace(writer);
			return;
		}
		//gets the command set that has been registered for the specified command
		CommandSet commandObj = (CommandSet) commandNameToCommand.get(command);

		if(null == commandObj) {
			writer.println("The command is not supported: " + command);
			return;
		}

		//executes the found command
		try {
			// Anything thrown by a command set is printed to the console so it does not propagate
			// into the command shell.
			commandObj.executeCommand(command, params, writer);
		} catch (Throwable t) {
			writer.println("Exception occured: " + t);
			t.printStackTrace(writer);
		}
	}

	/**
	 * Initializes the commands and creates a map to be used for command name
	 * resolving
	 */
	private void initCommands() {
		// The map being non-null marks initialisation as done. It is assigned before the sets are
		// added, which is why a failure must reset it.
		if(null != commandNameToCommand){
			return;
		}

		this.cameraDriversCache = new CamerasDriversCache(this.cameraMan);
		this.commandNameToCommand = new Hashtable();
		this.commandInfos = new Vector();

		
		addCommandSet(new CamerasDriversCommandSet(this.cameraDriversCache));
		addCommandSet(new CamerasManagementCommandSet(this.cameraMan, this.cameraDriversCache));
		addCommandSet(new CamerasURLCommandSet(this.cameraMan));
		addCommandSet(new CamerasZoomCommandSet(this.cameraMan));
		addCommandSet(new CamerasMoveCommandSet(this.cameraMan));
		this.recordSet = new CamerasRecordCommandSet(this.cameraMan);
		// The record set is kept by reference so cleanUp can reach it later.
		addCommandSet(this.recordSet);
		addCommandSet(new CommandsHttpCommandSet(this.cameraMan));
		addCommandSet(new CamerasPresetCommandSet(this.cameraMan));
		addCommandSet(new CamerasProfilesCommandSet(this.cameraMan));
		addCommandSet(new CamerasMotionCommandSet(this.cameraMan));
		addCommandSet(new CamerasFirmwareUpdateCommandSet(this.cameraMan));
	}

	private void addCommandSet(CommandSet commandSet){
		// gets the info for all the commands in the set
		CommandInfo[] infos = commandSet.getCommandsInfo();
		for (int i = 0; i < infos.length; i++) {
			// every command is registered here
			String[] commandNames = infos[i].getNames();
			for (int j = 0; j < commandNames.length; j++) {
				// A name that clashes with one from an earlier set aborts initialisation, so every
				// command name must be unique across all sets. Names already registered by this
				// set stay in the map.
				if(null != commandNameToCommand.get(commandNames[j])) {
					throw new RuntimeException("Duplicate command name! " + commandNames[j]);
				}
				commandNameToCommand.put(commandNames[j], commandSet);
			}
		}
		// the command info is getting added
		commandInfos.addAll(Arrays.asList(infos));		
	}

	/**
	 * Clean up of anything that wasn't canceled properly yet.
	 *
	 * Currently only {@link CamerasRecordCommandSet#cleanUp()} is called.
	 */
	void cleanUp() {
		// recordSet stays null until initCommands has run, so cleanUp before the first command
		// does nothing.
		if(recordSet != null) {
			recordSet.cleanUp();
		}
	}
}
