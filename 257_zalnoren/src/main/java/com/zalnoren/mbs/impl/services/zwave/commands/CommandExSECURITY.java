package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Executes the given command with the remaining parameters.
 * 
 * USAGE:
 * secureexecute(sec) command params
 */
@LogSource
public class CommandExSECURITY implements CommandEx
{

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx					instance	= new CommandExSECURITY();
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSECURITY.class);


	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance()
	{
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#execute
	 * (com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands, java.lang.String[], java.io.PrintStream)
	 */
	@Override
	public void execute(final ZWavePluggableCommands commands, String[] params, final PrintStream pStream)
	{
		// With no arguments there is no command name to forward to, so only the help text is
		// printed.
		if ( params.length < 1 )
		{
			printHelp(pStream);
			return;
		}

		// The first argument names the command to run, and the remaining arguments are passed on
		// to it unchanged.
		final String name = params[0];
		pStream.println("Secure Execute: " + name);
		if ( params.length > 1 )
		{
			// The first element is dropped, so "sec send 5 25 01" runs "send" with {"5", "25",
			// "01"}.
			String[] tmpParams = new String[params.length - 1];
			System.arraycopy(params, 1, tmpParams, 0, tmpParams.length);
			params = tmpParams;
		}
		else
		{
			params = new String[0];
		}
		

		// Forwarding goes back through commands.executeCommand, so any registered command name or
		// alias can be given here.
		commands.executeCommand(name, params, pStream);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo()
	{
		return new CommandInfo(new String[] {"secureexecute", "sec"},
		 "Secure execute command.",
				 new String[] {"command",
								"Command with parameters."
		});
	}

	private final void printHelp(final PrintStream ps)
	{
		ps.println("USAGE:\tsecureexecute command parameters");
	}
}
