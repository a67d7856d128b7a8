/*
 * Prints the packet-loss percentage that a device reports in its connection statistics, taking the
 * node id as the only argument.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

@LogSource
public class CommandExLQ implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExLQ.class);
	private static CommandEx in = new CommandExLQ();

	public static CommandEx getInstance() {
		return in;
	}

	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		if (params.length == 0) {
			pStream.println("missing: nodeId");
			return;
		}
		ZWaveDevice dev = self.controller.getDevice(Integer.valueOf(params[0]));
		// -1 serves as a "no data" marker: it stays -1 when reading the statistics throws, and a
		// device returning -1 itself is shown the same way.
		float stats = -1f;
		try {
			stats = dev.getConnectionStatistics();
		} catch (Exception e) {
			pStream.println("Cannot read connection statistics!");
		}
		// After an exception both lines print, first "Cannot read connection statistics!" and then
		// "Missing info", since stats is still -1.
		if (stats == -1f) {
			pStream.println("Missing info");
		} else {
			pStream.println("Packet loss is " + stats + " % ");
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] { "linkquality", "lq" },
			"Get link quality for given device.",
			new String[] { "<nodeid>", "Z-Wave node" }
		);
	}
}
