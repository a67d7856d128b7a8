package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Interface for objects containing a set of commands.
 */
public interface CommandSet {

	/**
	 * Executes one of the commands of this set.
	 * 
	 * @param commandName name of the command
	 * @param args command arguments
	 * @param out stream for the command output
	 */
	void executeCommand(String commandName, String[] args, PrintStream out);

	/**
	 * @return descriptions of the commands in this set
	 */
	CommandInfo[] getCommandsInfo();
}
