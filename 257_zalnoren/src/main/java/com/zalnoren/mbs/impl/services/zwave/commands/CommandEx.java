/*
 * Console command contract: execute acts on the shared command host and prints to the stream, and
 * getCommandInfo supplies names and help text.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public interface CommandEx {
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream ps);
	public CommandInfo getCommandInfo();
}
