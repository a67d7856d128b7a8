package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * SETS THE NETWORK SUC/SIS NODE.
 * 
 * USAGE:
 * setsuc(sets) [-s] nodeId
 * 
 * With -s the node becomes SIS. NodeId 0 clears SUC/SIS for this controller.
 */
@LogSource
public class CommandExSETSUC implements CommandEx {

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx instance = new CommandExSETSUC();

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSETSUC.class);

	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance() {
		return instance;
	}

	/**
	 * Gets an instance of ZWavePluggableCommands and PrintStream and parameters
	 * of the command. Sets the SUC/SIS node of the network.
	 * 
	 */
	public void execute(final ZWavePluggableCommands commands, final String[] params, final PrintStream pStream) {

		int nodeid = 0;

		try {
			// Exactly one or two arguments are accepted; with two, the node id is the second one.
			if (params.length < 1 || params.length > 2) {
				pStream.println("USAGE:\tsetsuck [-s] nodeId, set nodeId 0 to clear SUC/SIS for this controller.");
				return;
			}
			// Node id 0 is accepted and clears the SUC/SIS role for this controller.
			nodeid = Integer.parseInt(params[params.length == 2 ? 1 : 0]);

			ZWaveDevice dev = commands.ctrl.getDeviceById(nodeid);
			// An unknown non-zero node only triggers a warning, and the request is still sent.
			if (dev == null && nodeid > 0) {
				pStream.println("Warning: The controller don't have information about device with node id " + nodeid);
			}

			// SIS is requested only when "-s" is given as the first of two arguments; any other
			// first argument gives a plain SUC setting.
			boolean setsis = params.length > 1 && params[0].equals("-s");

			commands.controller.setSUCNode(nodeid, setsis);
		} catch (NumberFormatException e) {
			pStream.println("You have to specify a valid node or 0.");
			pStream.println("USAGE:\tsetsuck [-s] nodeId");
		} catch (IOException ioe) {
			pStream.println("Communication error: " + ioe.getMessage());
		}
	}

	/**
	 * Get CommandInfo for the command
	 * 
	 */
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "setsuc", "sets" }, "Sets the network SUC/SIS node.", new String[] {
				"[-s]", "specifies that the node should become SIS", "nodeId", "ZWave node to check." });
	}
}
