/*
 * Asks the controller for its current numeric state and prints a readable line for each state code
 * it recognises; it takes no parameters.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

@LogSource
public class CommandExGETSTATE implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExGETSTATE.class);
	private static CommandEx in = new CommandExGETSTATE();

	public static CommandEx getInstance() {
		return in;
	}

	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		int state = self.controller.getControllerState();
		// Only the six listed codes produce output; any other state value falls through the switch
		// and prints nothing.
		switch (state) {
		case 0:
			pStream.println("Controller state is normal");
			break;
		case 1:
			pStream.println("Controller state is adding");
			break;
		case 2:
			pStream.println("Controller state is removing");
			break;
		case 18:
			pStream.println("Controller state is replacing");
			break;	
		case 20:
			pStream.println("Controller state is learn");
			break;
		case 40:
			pStream.println("Controller state is network maintenance");
			break;
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] { "getstate", "gs" },
			"Reports controller current state.",
			new String[] { }
		);
	}
}
