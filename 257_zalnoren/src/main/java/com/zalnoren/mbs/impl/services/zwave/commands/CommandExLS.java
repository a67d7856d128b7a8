/*
 * Lists the controller's known Z-Wave devices on the output stream, delegating formatting entirely
 * to the controller's listDevices.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

@LogSource
public class CommandExLS implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExLS.class);
	private static final String [] BASIC_DEVICE_CLASSES = {"Unknown", "Controller", "Static Controller", "Slave", "Routing Slave"};
	private static CommandEx in = new CommandExLS();
	
	public static CommandEx getInstance() {
		return in;
	}
	
	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] { "list", "ls" },
			"List available ZWave devices.",
			new String[] {
				"l", "List available Z-Wave devices in a more readable manner."
			}
		);
	}
	
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		try {
			// The readable format is chosen only when the first argument is exactly "l"; no
			// arguments, or any other first argument, gives the default listing.
			self.ctrl.listDevices(pStream, (params.length > 0 ? params[0].equals("l") : false));
		} catch (Throwable e) {
			pStream.println("Could not get devices: ");
			e.printStackTrace(pStream);
		}
	}
}
