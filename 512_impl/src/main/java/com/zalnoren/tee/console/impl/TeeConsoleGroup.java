/*
 * Groups the list, info, execute and terminate console commands, all built on one shared
 * TeeManager, and publishes the group as a PluggableCommands service named tee. Callers look a
 * command up by name through getCommand, and executeCommand runs it, turning an unknown name or
 * any thrown failure into error lines on the caller's stream. The command list and the service
 * registration are guarded by this object's lock, and register can only succeed again after
 * unregister has cleared the registration.
 */
package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This class represents pluggable <code>tee</code> commands group.
 *
 */
public final class TeeConsoleGroup implements PluggableCommands {

	public static final String GROUP_NAME = "tee";

	private static final String GROUP_HELP =
			"Holds the commands of the Test Execution Environment (TEE)";

	private static final String ERROR = "[error] ";

	private static final String ERROR_EEC =
			ERROR + "Error executing command: ";

	private static final String ERROR_NSC =
			ERROR + "No such command: ";

	private static final String PROP_GROUP = "group";

	private static final String PROP_DESCRIPTION = "description";

	private final BundleContext bc;

	private final Vector commands;

	private ServiceRegistration sReg;

	public TeeConsoleGroup(BundleContext bc, TeeManager managementService) {
		this.bc = bc;
		commands = new Vector();
		addCommand( new ListCommand(managementService) );
		addCommand( new InfoCommand(managementService) );
		addCommand( new ExecuteCommand(managementService) );
		addCommand( new TerminateCommand(managementService) );
	}

	/**
	 * Scans in insertion order and returns the first command whose hasName accepts the name, so if
	 * two commands shared an alias the earlier one would win; returns null when nothing matches.
	 */
	public synchronized AbstractCommand getCommand(String name) {
		AbstractCommand comm = null;
		for (int num = 0; num < commands.size(); num++) {
			comm = (AbstractCommand) commands.elementAt(num);
			if (comm.hasName(name)) {
				return comm;
			}
		}
		return null;
	}

	public void executeCommand(String commandName, String[] args, PrintStream result) {
		AbstractCommand command = getCommand(commandName);
		if (command == null) {
			result.println(ERROR_NSC + commandName);
			return;
		}
		try {
			command.execute(args, result);
		} catch (Throwable exc) {
			result.println(ERROR_EEC + commandName);
			result.println(ERROR + exc);
			exc.printStackTrace(result);
		}
	}

	public synchronized CommandInfo[] getCommandsInfo() {
		CommandInfo[] result = new CommandInfo[commands.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((AbstractCommand) commands.elementAt(i)).getInfo();
		}
		return result;
	}

	public String getGroupHelpMessage() {
		return GROUP_HELP;
	}

	public String getGroupName() {
		return GROUP_NAME;
	}

	public synchronized ServiceRegistration register() {
		// A second register without an unregister in between is rejected, so the group is
		// published at most once.
		if (sReg != null) {
			throw new IllegalStateException("Already registered!");
		}
		Dictionary prs = new Properties();
		prs.put(PROP_GROUP, GROUP_NAME);
		prs.put(PROP_DESCRIPTION, GROUP_HELP);
		sReg = bc.registerService(
				PluggableCommands.class.getName(),
				this,
				prs);
		return sReg;
	}

	public synchronized void unregister() {
		if (sReg != null) {
			sReg.unregister();
			// Clearing the field lets register be called again and makes repeated unregister calls
			// do nothing.
			sReg = null;
		}
	}

	private synchronized void addCommand(AbstractCommand command) {
		commands.addElement(command);
	}
}
