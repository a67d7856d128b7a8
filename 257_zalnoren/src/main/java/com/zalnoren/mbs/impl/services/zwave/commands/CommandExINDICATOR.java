/*
 * Reads or sets the value of a node's Indicator command class from the console. params[0] selects
 * "get" or "set", params[1] is the node id, and "set" takes the new value in params[2]. Before
 * acting, the node id is parsed, the device is looked up and its Indicator command class is
 * fetched. Each failed step prints a message and returns. Communication errors are reported on the
 * stream rather than thrown.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCIndicator;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExINDICATOR implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExINDICATOR.class);

	private static final String GET = "get";

	private static final String SET = "set";

	/**
	 * Created on the first getInstance call; the check-then-create is not synchronized.
	 */
	private static CommandExINDICATOR instance = null;

	private CommandExINDICATOR() {
		// empty
	}

	public static CommandExINDICATOR getInstance() {
		if (instance == null) {
			instance = new CommandExINDICATOR();
		}
		return instance;
	}

	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		int nodeId = 0;
		// At least an action and a node id are required, for example ["get", "4"]; fewer arguments
		// only print usage.
		if (params.length < 2) {
			printUsage(pStream);
			return;
		}
		try {
			nodeId = Integer.parseInt(params[1]);
		} catch (NumberFormatException e) {
			pStream.println("Specified nodeID is not a correct number.");
			return;
		}
		ZWaveDevice dev = self.ctrl.getDeviceById(nodeId);
		if (dev == null) {
			pStream.println("No device with node id " + nodeId + ".");
			return;
		}
		// Returns null when the device lacks the Indicator class, which is reported below instead
		// of cast-failing later; the trailing 0 is passed as given.
		CCIndicator ccInd = (CCIndicator) self.getZWaveCommandClass(dev, CCIndicator.COMMAND_CLASS_INDICATOR, 0);
		if (ccInd == null) {
			pStream.println("Device with id: " + nodeId + " does not support Indicator Command Class." );
			return;
		}

		if (params[0].equals(GET)) {
			try {
				int currentVal = ccInd.get();
				pStream.println("The state of device with Node ID= " + nodeId + " is value=" + currentVal);
			} catch (IOException ioe) {
				pStream.println("Unable to get state of an indicator of node " + nodeId + ". Error: " + ioe.getMessage());
			}
		} else if (params[0].equals(SET) && (params.length == 3)) {
			try {
				int indVal = Integer.parseInt(params[2]);
				ccInd.set(indVal);
			} catch (NumberFormatException e) {
				// A non-numeric value such as "on" lands here before any command is sent to the
				// device.
				pStream.println("Incorrect an input argument when set Indicator Command.. The correct input values must be within the range [0-99][255]. Error: " + e.getMessage());
			} catch (IOException ioe) {
				pStream.println("Unable to set state of an indicator of node " + nodeId + ". Error: " + ioe.getMessage());
			}
		} else {
			printUsage(pStream);
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] {
				"indicator", "ind"
			},
			"The Indicator Command is used to set and get the value of the indicator command class.",
			new String[] {
				"nodeId", "ZWave node to send the command to.",
				GET,      "Gets the current state of the indicator class.",
				SET,      "Sets a state value for this power node",
			}
		);
	}

	private void printUsage(PrintStream pStream) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("USAGE:");
		buffer.append("\r\n\tindicator set nodeId [params]");
		buffer.append("\r\n\tindicator get nodeId");
		pStream.println(buffer.toString());
	}

}
