package com.zalnoren.util.pcommands;

/**
 * Names and help text of one console command of a {@link PluggableCommands} group.
 */
public class CommandInfo {

	private final String[] names;
	private final String description;
	private final String[] params;

	/**
	 * @param names the command name followed by its aliases
	 * @param description the help text of the command
	 * @param params pairs of parameter syntax and parameter help text, e.g.
	 *        {@code {"[-a]", "Sorts by alias", "<id>", "Identifier of the camera."}}; may be null
	 */
	public CommandInfo(String[] names, String description, String[] params) {
		this.names = names;
		this.description = description;
		// The arrays are stored as given, not copied, and the getters return them as they are.
		// Changes by the caller show through both.
		this.params = params;
	}

	/**
	 * @return the command name followed by its aliases
	 */
	public String[] getNames() {
		return names;
	}

	/**
	 * @return the help text of the command
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return pairs of parameter syntax and parameter help text, or null
	 */
	public String[] getParams() {
		return params;
	}
}
