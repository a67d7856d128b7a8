package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * INSTRUCTS THE CONTROLLER TO BROADCAST ITS Node Information Frame(NIF).
 * 
 * USAGE:
 * sendnif
 * 
 */
@LogSource
public class CommandExSENDNIF implements CommandEx {

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx instance = new CommandExSENDNIF();
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSENDNIF.class);

	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance() {
		return instance;
	}

	/**
	 * Gets an instance of ZWavePluggableCommands and PrintStream and parameters
	 * of the command. Instructs the controller to broadcast its Node
	 * Information Frame.
	 * 
	 */
	public void execute(final ZWavePluggableCommands commands, final String[] params, final PrintStream pStream) {

		try
		{
			// The command ignores any arguments given to it.
			commands.controller.sendNodeInfoFrame();
			pStream.println("Send NIF successful!");
		}
		catch(IOException e)
		{
			pStream.println("Send NIF  unsuccessful!");
			// The stack trace goes to the console as well as to the error log.
			e.printStackTrace(pStream);
			logger.trace_error_new("CommandExSENDNIF.java", 46, 1, e, "Send NIF unsuccessful!", new Object[0]);
		}
	}

	/**
	 * Get CommandInfo for the command
	 * 
	 */
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "sendnif", "sn" },
				"Instructs the controller to broadcast its Node Information Frame(NIF).", new String[] {});
	}
}
