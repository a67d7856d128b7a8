/*
 * Exposes console commands for inspecting and changing the queue of a DriverOperationScheduler,
 * its only shared state. executeCommand sends each command name, first by its leading character
 * and then by exact match on the full name or short alias, to a handler. Names that match no
 * handler print an error. The schedule and remove handlers check the parameter count with
 * checkParams before calling the scheduler.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class DriverOpCommands implements PluggableCommands {
	
	private static final String NAME = "drvsch"; // Driver Schedule
	private static final String HELP = "This group holds console commands for the PeripheralAdmin's Driver Operation Scheduler.";
	/**
	 * Each entry gives the aliases, a description, and parameter name and description pairs in
	 * order, or null when there are none.
	 */
	private static final CommandInfo INFOS[] = { 
		new CommandInfo(new String[]{"list", "ls"}, "Lists scheduled driver tasks.", null),
		 
		new CommandInfo(new String[]{"schedule", "sch"}, "Schedule driver task",
			new String[]{"descrUID", "Peripheral Descriptor UID.",
						 "operation", "Driver operation(install, update, uninstall)."}),
							 
		new CommandInfo(new String[]{"remove", "rm"}, "Force remove of task with specified descriptor UID.", 
			new String[]{"descrUID", "Peripheral Descriptor UID."}),
	};
	
	private final DriverOperationScheduler scheduler;
	
	DriverOpCommands(DriverOperationScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {
		// Reading the first character means the command must be non-empty; the switch only narrows
		// the candidates before exact comparison.
		switch (command.charAt(0)) {
		case 'l':
			if("ls".equals(command) || "list".equals(command))	{
				listPerformed(params, writer);
				return;
			}
			// A name that shares the first letter but matches no alias, such as "lx", breaks out
			// of the switch and reaches the invalid-command message.
			break;
		case 's':
			if("sch".equals(command) || "schedule".equals(command)) {
				schedulePerformed(params, writer);
				return;
			}
			break;
		case 'r':
			if("rm".equals(command) || "remove".equals(command)) {
				removePerformed(params, writer);
				return;
			}
			break;
		}
		
		writer.println("Invalid command : " + command + "!");
	}

	private void listPerformed(String[] params, PrintStream writer) {
		writer.println("\nScheduled Driver Tasks: System time: " + new Date());
		writer.println("----------------------->");
		List<DriverOperationScheduler.Task> queue = scheduler.getQueue();
		int i = 0;
		for (Iterator<DriverOperationScheduler.Task> iterator = queue.iterator(); iterator.hasNext();) {
			DriverOperationScheduler.Task tsk = iterator.next();
			// The pre-increment numbers tasks from 1, so the third task in the queue prints with
			// index 3.
			writer.println(tsk.toString(++i));
		}
		writer.println("<-----------------------");
	}

	/***********************************************************************
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
	 */
	public final CommandInfo[] getCommandsInfo() {
		return INFOS;
	}

	/***********************************************************************
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
	 */
	public final String getGroupHelpMessage() {
		return HELP;
	}

	/***********************************************************************
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
	 */
	public final String getGroupName() {
		return NAME;
	}

	private void schedulePerformed(String[] params, PrintStream writer) {
		if (!checkParams(params, writer, 2)) {
			return;
		}
		int op;
		// params[0] is the descriptor UID and params[1] the operation, matched ignoring case, so
		// "sch abc Install" schedules INSTALL for "abc".
		if ("install".equalsIgnoreCase(params[1])) {
			op = DriverOperationScheduler.INSTALL;
		} else 
		if ("uninstall".equalsIgnoreCase(params[1])) {
			op = DriverOperationScheduler.UNINSTALL;
		} else
		if ("update".equalsIgnoreCase(params[1])) {
			op = DriverOperationScheduler.UPDATE;
		} else
		if ("start".equalsIgnoreCase(params[1])) {
			op = DriverOperationScheduler.START;
		} else 
		if ("stop".equalsIgnoreCase(params[1])) {
			op = DriverOperationScheduler.STOP;
		} else {
			writer.println("Invalid Operation: " + params[1]);
			return;
		}
		
		// Nothing is printed on success; only a bad operation name or too few parameters produces
		// output.
		scheduler.add(params[0], op);		
	}

	private void removePerformed(String[] params, PrintStream writer) {
		if (!checkParams(params, writer, 1)) {
			return;
		}
		scheduler.removePending(params[0]);
	}

	private static boolean checkParams(String[] params, PrintStream writer, final int len) {
		// A null array counts as too few parameters, and any parameters beyond len are ignored.
		if (params == null || params.length < len) {
			writer.println("Invalid parameters!");
			return false;
		}
		
		return true;
	}
}
