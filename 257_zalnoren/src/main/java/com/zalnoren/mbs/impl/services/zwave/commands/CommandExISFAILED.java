/*
 * Reports whether a node is marked failed by the controller. It takes exactly one argument, the
 * node id, and confirms that the device is known before querying its status.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExISFAILED implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExISFAILED.class);
	private static CommandEx in = new CommandExISFAILED();

	public static CommandEx getInstance() {
		return in;
	}

	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		int nodeid = 0;
		try {
			// Any argument count other than one prints usage, so "isfailed" and "isfailed 3 4" are
			// both rejected.
			if (params.length != 1) {
				pStream.println("USAGE:\tisfailed nodeId");
				return;
			}
			nodeid = Integer.parseInt(params[0]);
			ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
			// The controller is queried only for ids that resolve to a known device; unknown ids
			// get a message instead.
			if (dev != null) {
				pStream.println("Node " + nodeid + " is " + (self.controller.isFailedNode(nodeid) ? "failed." : "operational."));
			} else {
				pStream.println("No device with node id " + nodeid + ".");
			}
		} catch (NumberFormatException e) {
			pStream.println("You have to specify a valid node.");
		} catch (IOException ioe) {
			pStream.println("Communication error: " + ioe.getMessage());
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] { "isfailed", "if" },
			"Checks if a node is reachable.",
			new String[] { "nodeId", "ZWave node to check." }
		);
	}
}
