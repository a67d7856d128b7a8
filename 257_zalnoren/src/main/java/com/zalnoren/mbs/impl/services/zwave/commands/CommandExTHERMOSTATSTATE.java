/*
 * Reads and prints the thermostat operating state of one Z-Wave node for a shell command. execute
 * checks that exactly one argument is given and parses it as the node id. It then looks the device
 * up through the controller, fetches its Thermostat Operating State command class object and
 * prints the state that object returns. Each failed check prints a message plus the usage text and
 * returns early. An IOException from the device is reported on its own, and any other Throwable is
 * printed as a stack trace to the same stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatOperatingState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Implements 'thermostatstate' command for the pluggable commands shell.
 * Reads the thermostat operating state of a node.
 */
@LogSource
public class CommandExTHERMOSTATSTATE implements CommandEx {
	
	/** Logging settings. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTHERMOSTATSTATE.class);
	
	/**
	 * Shared instance created when the class loads; getInstance returns this same object on every
	 * call, and execute keeps all its working values in locals.
	 */
	private static CommandEx in = new CommandExTHERMOSTATSTATE();
	
	/**
	 * Gets the instance of the class.
	 */
	public static CommandEx getInstance() {
		return in;
	}
	
	/**
	 * @see CommandEx#execute(ZWavePluggableCommands, String[], PrintStream)
	 */
	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		try {
			// Check cmd params
			if (params.length != 1) {
				printUsage(pStream);
				return;
			}
			// The 0 only satisfies definite assignment, because every path where parsing fails
			// returns before nodeid is read.
			int nodeid = 0;
			try {
				nodeid = Integer.parseInt(params[0]);
			} catch (NumberFormatException e) {
				pStream.println("Node id is not a number.");
				printUsage(pStream);
				return;
			}
			ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
			if (dev == null) {
				pStream.println("No device with id: " + nodeid);
				printUsage(pStream);
				return;
			}
			// A null return means the device lacks this command class, which the next check
			// reports; otherwise the result is cast to the thermostat type.
			CCThermostatOperatingState tos = (CCThermostatOperatingState) self.getZWaveCommandClass(dev, CCThermostatOperatingState.COMMAND_CLASS_THERMOSTAT_OPERATING_STATE, 0);
			if (tos == null) {
				pStream.println("Device with id: " + nodeid + " does not support Thermostat Operating State class.");
				printUsage(pStream);
				return;
			}
			// Do the work
			try {
				// getState can throw IOException, which is reported here without the usage text
				// because the arguments themselves were valid.
				pStream.println("operating state: " + tos.getState());
			} catch (IOException ioe) {
				pStream.println("Unable to get opearting state of thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
			}
		} catch (Throwable t) {
			// Catch-all so that an unexpected error ends up on the shell stream instead of
			// reaching the caller.
			t.printStackTrace(pStream);
		}
	}
	
	/**
	 * @see CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo() {
		return new CommandInfo(
				new String[] {
					"thermostatstate", 
					"ts",
				},
				"Gets thermostat operating state.",
				new String[] {
					"nodeId", "The thermostat node which opearting state we need to know.",
				});
	}

	private void printUsage(PrintStream ps) {
		ps.println(
				"USAGE:\r\n" +
				"\tthermostatstate nodeId"
				);
	}
}
