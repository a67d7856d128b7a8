package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of commands for the typed console. Parts register an implementation as an OSGi service
 * of this interface, with the service properties {@code group} (the group name) and
 * {@code description} (the group help text); the console then offers the group's commands as
 * {@code group.command} or, inside the group, by the command name alone.
 */
public interface PluggableCommands {

	/**
	 * @return the name of the group, which prefixes its commands on the console
	 */
	String getGroupName();

	/**
	 * @return the help text of the group
	 */
	String getGroupHelpMessage();

	/**
	 * @return the names and help texts of the commands of the group
	 */
	CommandInfo[] getCommandsInfo();

	/**
	 * Runs one command of the group.
	 *
	 * @param command the command name, as typed (one of the names in {@link #getCommandsInfo()})
	 * @param params the words typed after the command name, never null
	 * @param out where the command prints its output
	 */
	void executeCommand(String command, String[] params, PrintStream out);
}
