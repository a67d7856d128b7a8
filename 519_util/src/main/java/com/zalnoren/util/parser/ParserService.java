package com.zalnoren.util.parser;

import java.io.OutputStream;

/**
 * The command line interpreter of the typed console, registered as a service under this
 * interface's name. The registered service object is shared: each user (console, telnet session,
 * web shell) takes its own instance with {@link #getInstance()}, sets where the instance prints,
 * feeds it command lines with {@link #parseCommand(String)} and releases it at the end.
 * <p>
 * A command line is {@code command args...}, {@code group.command args...}, or, after entering a
 * group with {@code cd group}, a command of that group alone. The commands come from the
 * {@link com.zalnoren.util.pcommands.PluggableCommands} services and from the parser's own
 * {@code system} group ({@code help}, {@code cd}, {@code exec}, ...). A line ending in {@code &}
 * runs in the background. After each line the instance prints the prompt, so an empty line prints
 * just the prompt.
 */
public interface ParserService {

	/**
	 * @return a new instance with its own output and current group, sharing the commands of this
	 *         service
	 */
	ParserService getInstance();

	/**
	 * Ends the use of an instance got from {@link #getInstance()}.
	 */
	void release();

	/**
	 * @param out where this instance prints command output and prompts
	 */
	void setOutputStream(OutputStream out);

	/**
	 * Runs a command line and prints its output, then the prompt.
	 *
	 * @param command the command line
	 */
	void parseCommand(String command);

	/**
	 * @return the name of the group entered with {@code cd}, or null if none is entered
	 */
	String getCurrectGroupName();
}
