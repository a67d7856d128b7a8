/*
 * Sets the controller's application node information from hex console arguments, only while
 * enableUnsafe is set. With no arguments it sends -1, -1 and nulls straight to
 * controller.setApplicationNodeInfo; otherwise the parsed values go through self.ctrl._appNIF
 * together with the output stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExAPPNIF implements CommandEx{
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExAPPNIF.class);

	private static CommandEx instance = new CommandExAPPNIF();
	public static CommandEx getInstance() {
		return instance;
	}

	public void execute(ZWavePluggableCommands self, String[] params,
			PrintStream ps) {
		if (ZWavePluggableCommands.enableUnsafe){
			try {
				if (params == null || params.length == 0)
					self.controller.setApplicationNodeInfo(-1,-1,null, null);
				else{
					// All values are hex: e.g. {"10","01","20","21"} gives generic 16, specific 1
					// and command classes {32, 33}.
					int generic = Integer.parseInt(params[0], 16);
					int specific = Integer.parseInt(params[1], 16);
					// Every param after the first two is a command class; with exactly two params
					// the array is empty.
					int[] cmdClasses = new int[params.length - 2];
					for (int i=2; i<params.length; i++){
						cmdClasses[i - 2] = Integer.parseInt(params[i], 16);
					}
					self.ctrl._appNIF(generic, specific, cmdClasses, ps);
				}
				// Printed after either path once no IOException was thrown.
				ps.println("Application NIF successful!");
			} catch (IOException e) {
				ps.println("Application NIF  unsuccessful!");
				e.printStackTrace(ps);
				logger.trace_error("An IOException was thrown. Application NIF unsuccessful!", e);
			}
		}
		else{
			ps.println("To enable this command please read the help of enableunsafe command!");
		}

	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[]{"appnif"},
				"Instructs the controller to enter state in which it can be added to preexisting network.",
				new String[]{"generic", "generic device class in hex format", "specific", "specific device class in hex format",
				"commandclasses", "space separated list of command classes in hex format - e.g. '20 21'"});
	}

}
