package com.zalnoren.mbs.impl.services.cameras.commands;

import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Interface to be implemented by the command sets. The commands group 
 * {@link Commands} is built incrementally with command sets.
 */
public interface CommandSet {
	/**
	 * The command name is passed along because one set serves several names.
	 */
	public void executeCommand(String command, String [] params, PrintStream writer);
	public CommandInfo[] getCommandsInfo();
}
