/*
 * Implements the system command group that the parser falls back to; executeCommand dispatches on
 * the command name to helpers that print to the given stream. help, cd and exec call back into the
 * owning ParserServiceImpl for the group table, the current group and running lines, so each
 * instance acts on its own parser. The command table is static and handed out as a copy.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.impl.Messages;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The parser's own command group, {@code system}: help, entering groups, running scripts, the JVM
 * and its system properties. Each parser instance has its own, since {@code cd} changes that
 * instance's current group.
 */
class SystemCommands implements PluggableCommands {

	static final String GROUP = "system";

	/** Width of the first column of the help listings. */
	private static final int GROUP_COLUMN = 20;
	/**
	 * Width of the name and parameter columns in a group's command listing.
	 */
	private static final int COMMAND_COLUMN = 15;

	private static final String NL = ParserServiceImpl.NL;

	/**
	 * Each entry holds the names, a description and parameter pairs of syntax and description; the
	 * parser matches any of the names, so "?" runs help too.
	 */
	private static final CommandInfo[] COMMANDS = {
		new CommandInfo(new String[] {"help", "?"}, Messages.PRINT_HELP_MESSAGE,
				new String[] {"[group]", "The group whose commands are listed"}),
		new CommandInfo(new String[] {"cd"}, Messages.ENTER_SPECIFIED_GROUP,
				new String[] {"[group]", "The group to enter; none, '/' or '..' leaves the current group"}),
		new CommandInfo(new String[] {"exec"}, Messages.READ_EXECUTE_SCRIPTS,
				new String[] {"location {location}", Messages.LOCATION_SCRIPT_EXECUTION}),
		new CommandInfo(new String[] {"exit"}, Messages.EXIT_JVM_PROCESS, null),
		new CommandInfo(new String[] {"gc"}, Messages.CALL_GARBAGE_COLLECTOR, null),
		new CommandInfo(new String[] {"mem"}, Messages.PRINT_USED_MEMORY, null),
		new CommandInfo(new String[] {"props"}, Messages.LIST_SYSTEM_PROPERTIES,
				new String[] {"[text]", "Lists only the properties whose name contains the text"}),
		new CommandInfo(new String[] {"set"}, "Sets a system property",
				new String[] {"name=value", "The property and its new value"}),
	};

	private final ParserServiceImpl parser;

	SystemCommands(ParserServiceImpl parser) {
		this.parser = parser;
	}

	public String getGroupName() {
		return GROUP;
	}

	public String getGroupHelpMessage() {
		return "Holds the system commands";
	}

	public CommandInfo[] getCommandsInfo() {
		// A clone, so callers that change slots of the returned array leave the shared static
		// table as it is.
		return COMMANDS.clone();
	}

	/**
	 * Names not listed here do nothing; the parser calls this only after finding the name in the
	 * command table.
	 */
	public void executeCommand(String command, String[] params, PrintStream out) {
		if ("help".equals(command) || "?".equals(command)) {
			help(params, out);
		} else if ("cd".equals(command)) {
			cd(params, out);
		} else if ("exec".equals(command)) {
			exec(params, out);
		} else if ("exit".equals(command)) {
			exit(out);
		} else if ("gc".equals(command)) {
			System.gc();
		} else if ("mem".equals(command)) {
			Runtime rt = Runtime.getRuntime();
			// Used memory is total heap minus free heap, in bytes.
			out.print(NLS.fmt(Messages.USED_MEMORY, Long.toString(rt.totalMemory() - rt.freeMemory())) + NL);
		} else if ("props".equals(command)) {
			props(params, out);
		} else if ("set".equals(command)) {
			set(params, out);
		}
	}

	private void help(String[] params, PrintStream out) {
		if (params.length > 1) {
			out.print(Messages.INCORRECT_PARAMETERS_COUNT + NL);
			return;
		}
		// With no argument the current group is listed; with no group entered either, the list of
		// all groups is printed instead.
		String group = params.length == 1 ? params[0] : parser.getCurrectGroupName();
		if (group == null) {
			out.print(Messages.GROUP_NAME_DESCRIPTION + NL);
			// The dash rule is 20 characters longer than the header text.
			line(out, Messages.GROUP_NAME_DESCRIPTION.length() + 20);
			out.print(Messages.SYSTEM_HOLD_SYSTEM_COMMANDS + NL);
			for (String name : parser.getGroupNames()) {
				String description = parser.getGroupDescription(name);
				out.print(pad(name, GROUP_COLUMN) + (description != null ? description : "") + NL);
			}
			out.print(NL + Messages.TYPE_SYSTEM_HELP + NL);
			return;
		}
		// isGroup is checked first so an unknown name gives the not-found message; getCommandsInfo
		// also returns null for it.
		CommandInfo[] infos = parser.isGroup(group) ? parser.getCommandsInfo(group) : null;
		if (infos == null) {
			out.print(NLS.fmt(Messages.SPECIFIED_GROUP_COULD_NOT_BE_FOUND, group) + NL);
			return;
		}
		out.print(NLS.fmt(Messages.COMMANDS_SUPPORTED_BY_GROUP, group) + NL + NL);
		out.print(Messages.COMMAND_DESCRIPTION + NL);
		line(out, Messages.COMMAND_DESCRIPTION.length() + 20);
		for (int i = 0; i < infos.length; i++) {
			String[] names = infos[i].getNames();
			StringBuilder joined = new StringBuilder();
			for (int j = 0; names != null && j < names.length; j++) {
				if (names[j] != null) {
					joined.append(joined.length() > 0 ? ", " : "").append(names[j].trim());
				}
			}
			String description = infos[i].getDescription();
			out.print(pad(joined.toString(), COMMAND_COLUMN) + (description != null ? description : "") + NL);
			String[] p = infos[i].getParams();
			// Parameters are read two at a time; an odd last element has no description and is
			// skipped.
			for (int j = 0; p != null && j + 1 < p.length; j += 2) {
				out.print(pad("", COMMAND_COLUMN) + pad(p[j], COMMAND_COLUMN) + p[j + 1] + NL);
			}
		}
	}

	private void cd(String[] params, PrintStream out) {
		if (params.length > 1) {
			out.print(Messages.USAGE_CD_GROUPNAME + NL);
		} else if (params.length == 0 || "/".equals(params[0]) || "..".equals(params[0])) {
			parser.setCurrentGroup(null);
		} else if (GROUP.equals(params[0]) || parser.isGroup(params[0])) {
			// Entering system stores null, since the system commands are tried anyway after the
			// current group.
			parser.setCurrentGroup(GROUP.equals(params[0]) ? null : params[0]);
		} else {
			out.print(NLS.fmt(Messages.INCORRECT_GROUP_NAME_1, params[0]) + NL);
		}
	}

	/**
	 * Runs each script: its lines one by one, skipping empty lines and lines starting with '#'. A
	 * location is a URL or a file path.
	 */
	private void exec(String[] params, PrintStream out) {
		if (params.length == 0) {
			out.print(Messages.NO_SCRIPT_LOCATIONS_SPECIFIED + NL);
			return;
		}
		for (int i = 0; i < params.length; i++) {
			try {
				String location = params[i];
				// A colon after the second character marks a URL, so "file:/tmp/a.txt" is opened
				// as a URL while "C:\a.txt" (colon at index 1) and plain paths are read as files.
				InputStream in = location.indexOf(':') > 1 ? new URL(location).openStream() : new FileInputStream(location);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				try {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						line = line.trim();
						if (line.length() > 0 && !line.startsWith("#")) {
							// runLine runs each line as if typed, so a line ending with '&' runs
							// in its own thread and the script goes on without waiting for it.
							parser.runLine(line);
						}
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				// A failing script is reported and the next location is still tried.
				out.print(Messages.COULD_NOT_EXECUTE_SCRIPT + ' ' + params[i] + ": " + e + NL);
			}
		}
	}

	/** Stops the framework (bundle 0); the launcher then ends the JVM. */
	private void exit(PrintStream out) {
		try {
			// On failure the error is printed and the framework keeps running.
			parser.bc.getBundle(0).stop();
		} catch (Exception e) {
			out.print(Messages.ERROR + ": " + e + NL);
		}
	}

	private void props(String[] params, PrintStream out) {
		// Only the first argument is used as the filter; it matches anywhere in the name and is
		// case sensitive.
		String filter = params.length > 0 ? params[0] : null;
		Properties props = System.getProperties();
		List<String> names = new ArrayList<String>();
		for (String name : props.stringPropertyNames()) {
			if (filter == null || name.indexOf(filter) >= 0) {
				names.add(name);
			}
		}
		if (names.isEmpty()) {
			out.print(Messages.NO_SYSTEM_PROPERTY_MATCH_SPECIFIED_FILTER + NL);
			return;
		}
		Collections.sort(names);
		out.print(Messages.SYSTEM_PROPERTIES + NL);
		for (String name : names) {
			out.print(name + " = " + props.getProperty(name) + NL);
		}
	}

	private void set(String[] params, PrintStream out) {
		String name;
		String value;
		// Accepts "name=value" split at the first '=', or name and value as two words; "=x", with
		// nothing before '=', falls to the error, while "a=" sets a to the empty string.
		if (params.length == 1 && params[0].indexOf('=') > 0) {
			name = params[0].substring(0, params[0].indexOf('='));
			value = params[0].substring(params[0].indexOf('=') + 1);
		} else if (params.length == 2) {
			name = params[0];
			value = params[1];
		} else {
			out.print(Messages.PROPERTY_NAME_NOT_SPECIFIED + NL);
			return;
		}
		System.setProperty(name, value);
		out.print(NLS.fmt(Messages.SET_SYSTEM_PROPERTY, name, value) + NL);
	}

	/**
	 * The do-while adds at least one space, so a text as wide as the column or wider still stays
	 * apart from the next one; "cd" padded to 15 becomes 15 characters.
	 */
	private static String pad(String text, int width) {
		StringBuilder sb = new StringBuilder(text);
		do {
			sb.append(' ');
		} while (sb.length() < width);
		return sb.toString();
	}

	private static void line(PrintStream out, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append('-');
		}
		out.print(sb.append(NL).toString());
	}
}
