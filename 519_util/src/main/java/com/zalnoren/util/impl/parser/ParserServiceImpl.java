package com.zalnoren.util.impl.parser;

import com.zalnoren.util.impl.Messages;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The {@link ParserService} of the typed console. The registered object and every instance taken
 * from it share one table of the registered {@link PluggableCommands} groups; each instance has its
 * own output stream and current group.
 */
public class ParserServiceImpl implements ParserService {

	/** Line break of the parser's own output. */
	static final String NL = "\r\n";

	/** The prompt printed after each command line. */
	static final String PROMPT = ">$";

	final BundleContext bc;

	/**
	 * Group name to the list of {@link ServiceReference}s of the {@link PluggableCommands} services of
	 * that group, the first one first; kept up to date by the {@link Activator} and shared by all instances.
	 */
	private final Hashtable pluggableCommands;

	/** The parser's own commands, working on this instance. */
	private final SystemCommands systemCommands;

	/** Where this instance prints; System.out until set. */
	private volatile PrintStream out = System.out;

	/** The group entered with cd, or null. */
	private volatile String currentGroup;

	/**
	 * Each instance gets its own SystemCommands bound to itself, so cd affects only this instance.
	 * The group table is shared, not copied, so every instance sees groups come and go.
	 */
	ParserServiceImpl(BundleContext bc, Hashtable pluggableCommands) {
		this.bc = bc;
		this.pluggableCommands = pluggableCommands;
		this.systemCommands = new SystemCommands(this);
	}

	public ParserService getInstance() {
		// The new instance starts with System.out and no current group.
		return new ParserServiceImpl(bc, pluggableCommands);
	}

	/** Resets the instance: output back to System.out, no current group. */
	public void release() {
		out = System.out;
		currentGroup = null;
	}

	/** @param os where to print; null means System.out */
	public void setOutputStream(OutputStream os) {
		// A PrintStream is used as it is; any other stream is wrapped with autoflush on.
		out = os == null ? System.out : os instanceof PrintStream ? (PrintStream) os : new PrintStream(os, true);
	}

	public String getCurrectGroupName() {
		return currentGroup;
	}

	/**
	 * Runs the line (in a new thread if it ends with '&'), then prints the prompt.
	 */
	public void parseCommand(String command) {
		// Read once, so the blank line and prompt of this call go to one stream even if it is
		// changed meanwhile.
		PrintStream ps = out;
		String line = command == null ? "" : command.trim();
		if (line.length() > 0) {
			runLine(line);
			// A blank line follows only a command; an empty line prints just the prompt.
			ps.print(NL);
		}
		// After "cd osgi" the prompt reads "osgi>$".
		if (currentGroup != null) {
			ps.print(currentGroup);
		}
		ps.print(PROMPT);
		ps.flush();
	}

	/**
	 * Runs a command line, in a new thread if it ends with '&'.
	 */
	void runLine(String line) {
		if (line.endsWith("&")) {
			// The '&' is cut off and the rest trimmed, so "gc &" runs "gc". The prompt is printed
			// without waiting, and the daemon thread does not keep the JVM alive.
			final String bgLine = line.substring(0, line.length() - 1).trim();
			Thread thread = new Thread("Background command: " + bgLine) {
				public void run() {
					execute(bgLine);
				}
			};
			thread.setDaemon(true);
			thread.start();
		} else {
			execute(line);
		}
	}

	/**
	 * @return the parser's own commands (the {@code system} group)
	 */
	private PluggableCommands getDefaultCommands() {
		return systemCommands;
	}

	/**
	 * Runs one command line: {@code group.command args}, a command of the current group, or a
	 * system command.
	 */
	void execute(String line) {
		PrintStream ps = out;
		String[] words = tokenize(line);
		if (words.length == 0) {
			return;
		}
		String command = words[0];
		String[] params = new String[words.length - 1];
		System.arraycopy(words, 1, params, 0, params.length);
		try {
			int dot = command.indexOf('.');
			// A leading dot is no group prefix. "osgi.ss" runs ss of group osgi; if that fails,
			// the whole word is tried below.
			if (dot > 0) {
				String group = command.substring(0, dot);
				if (isGroup(group) && runInGroup(group, command.substring(dot + 1), params, ps)) {
					return;
				}
			}
			// Lookup order is qualified name, then current group, then system. Inside a group, its
			// command hides a system command of the same name.
			String group = currentGroup;
			if (group != null && runInGroup(group, command, params, ps)) {
				return;
			}
			if (runInGroup(SystemCommands.GROUP, command, params, ps)) {
				return;
			}
			ps.print(NLS.fmt(Messages.NO_SUCH_COMMAND, command) + NL);
		} catch (Throwable t) {
			ps.print(Messages.ERROR + ": " + t + NL);
		}
		ps.flush();
	}

	/** @return true if the name is the system group or a registered group */
	boolean isGroup(String name) {
		return SystemCommands.GROUP.equals(name) || pluggableCommands.get(name) != null;
	}

	/** Sets the current group; null leaves it. */
	void setCurrentGroup(String group) {
		currentGroup = group;
	}

	/** @return the registered group names (not the system group) */
	List<String> getGroupNames() {
		List<String> names = new ArrayList<String>();
		// The keys are copied first, while the Hashtable is locked, so that a group registered
		// during the loop does not disturb the iteration.
		for (Object key : new ArrayList<Object>(pluggableCommands.keySet())) {
			names.add(key.toString());
		}
		java.util.Collections.sort(names);
		return names;
	}

	/** @return the description of a registered group, or null */
	String getGroupDescription(String group) {
		// Only the first reference of the group supplies the description: its "description"
		// property first, otherwise the service's help message.
		List refs = (List) pluggableCommands.get(group);
		if (refs == null || refs.isEmpty()) {
			return null;
		}
		ServiceReference ref = (ServiceReference) refs.get(0);
		Object description = ref.getProperty("description");
		if (description != null) {
			return description.toString();
		}
		PluggableCommands commands = (PluggableCommands) bc.getService(ref);
		try {
			return commands != null ? commands.getGroupHelpMessage() : null;
		} finally {
			// Each getService is matched by an ungetService, so the use count does not grow.
			bc.ungetService(ref);
		}
	}

	/**
	 * @return the commands of all services of a group (a command from the first service that has
	 *         it), or null if there is no such group
	 */
	CommandInfo[] getCommandsInfo(String group) {
		if (SystemCommands.GROUP.equals(group)) {
			return systemCommands.getCommandsInfo();
		}
		List refs = (List) pluggableCommands.get(group);
		if (refs == null) {
			return null;
		}
		List<CommandInfo> all = new ArrayList<CommandInfo>();
		for (Object ref : refs) {
			PluggableCommands commands = (PluggableCommands) bc.getService((ServiceReference) ref);
			try {
				CommandInfo[] infos = commands != null ? commands.getCommandsInfo() : null;
				for (int i = 0; infos != null && i < infos.length; i++) {
					String[] names = infos[i].getNames();
					// An entry whose first name is already listed from an earlier service is left
					// out. Entries without names are always kept.
					if (names == null || names.length == 0 || !hasCommand(all.toArray(new CommandInfo[all.size()]), names[0].trim())) {
						all.add(infos[i]);
					}
				}
			} finally {
				bc.ungetService((ServiceReference) ref);
			}
		}
		return all.toArray(new CommandInfo[all.size()]);
	}

	/**
	 * Runs the command in the first service of the group that has a command of that name.
	 *
	 * @return false if the group or the command does not exist
	 */
	private boolean runInGroup(String group, String command, String[] params, PrintStream ps) {
		if (SystemCommands.GROUP.equals(group)) {
			if (!hasCommand(systemCommands.getCommandsInfo(), command)) {
				return false;
			}
			systemCommands.executeCommand(command, params, ps);
			return true;
		}
		List refs = (List) pluggableCommands.get(group);
		// Services are tried in list order. A null from getService means the service is gone, and
		// it is skipped.
		for (int i = 0; refs != null && i < refs.size(); i++) {
			ServiceReference ref = (ServiceReference) refs.get(i);
			PluggableCommands commands = (PluggableCommands) bc.getService(ref);
			if (commands == null) {
				continue;
			}
			try {
				if (hasCommand(commands.getCommandsInfo(), command)) {
					// ungetService runs only after the command returns, so the service stays held
					// while it executes.
					commands.executeCommand(command, params, ps);
					return true;
				}
			} finally {
				bc.ungetService(ref);
			}
		}
		return false;
	}

	/**
	 * The listed names are trimmed but the command is not, and matching is case-sensitive.
	 */
	private static boolean hasCommand(CommandInfo[] infos, String command) {
		for (int i = 0; infos != null && i < infos.length; i++) {
			String[] names = infos[i].getNames();
			for (int j = 0; names != null && j < names.length; j++) {
				if (names[j] != null && names[j].trim().equals(command)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Splits a command line into words at white space; double quotes group words and are removed.
	 */
	static String[] tokenize(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean inWord = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				inWord = true;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (inWord) {
					words.add(word.toString());
					word.setLength(0);
					inWord = false;
				}
			} else {
				word.append(c);
				inWord = true;
			}
		}
		if (inWord) {
			words.add(word.toString());
		}
		return words.toArray(new String[words.size()]);
	}
}
