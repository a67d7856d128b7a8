package com.zalnoren.mbs.services.onvif.da.items;

/**
 * Holds information about an ONVIF auxiliary command.
 */
public class AuxiliaryCommand {

	/**
	 * Fields are never null after construction; every setter and the parsing constructor reject
	 * null.
	 */
	private String prefix;
	private String command;
	private String parameter;

	public AuxiliaryCommand(String prefix, String command, String parameter) {
		setPrefix(prefix);
		setCommand(command);
		setParameter(parameter);
	}

	/**
	 * Parses the "prefix:command|parameter" form that toString produces. For example,
	 * "tt:Wiper|On" gives prefix "tt", command "Wiper" and parameter "On".
	 */
	public AuxiliaryCommand(String cmd) {
		if (null == cmd) {
			throw new IllegalArgumentException("Auxiliary command cannot be null!");
		}
		int colonIndex = cmd.indexOf(':');
		if (colonIndex < 0) {
			throw new IllegalArgumentException("Unknow auxiliary command format, missing prefix delimer: ':'");
		}
		// The pipe is searched for only after the first colon, so "a|b:c|d" gives prefix "a|b",
		// command "c" and parameter "d". Further colons or pipes stay in the command or parameter.
		int pipeIndex = cmd.indexOf('|', colonIndex);
		if (pipeIndex < 0) {
			throw new IllegalArgumentException("Unknow auxiliary command format, missing parameter delimer: '|'");
		}

		this.prefix = cmd.substring(0, colonIndex);
		this.command = cmd.substring(colonIndex + 1, pipeIndex);
		// The parameter may be empty, as in "tt:Wiper|", and the prefix may be empty, as in
		// ":Wiper|On".
		this.parameter = cmd.substring(pipeIndex + 1);
	}

	/**
	 * @return the vendor/type prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the vendor/type prefix for this auxiliary command.
	 * 
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		if (null == prefix) {
			throw new IllegalArgumentException("The auxiliary command prefix cannot be null!");
		}
		this.prefix = prefix;
	}

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Sets the auxiliary command name.
	 * 
	 * @param command
	 *            the command to set
	 */
	public void setCommand(String command) {
		if (null == command) {
			throw new IllegalArgumentException("The auxiliary command name cannot be null!");
		}
		this.command = command;
	}

	/**
	 * @return the parameter
	 */
	public String getParameter() {
		return parameter;
	}

	/**
	 * Sets the parameter for this auxiliary command, can be empty.
	 * 
	 * @param parameter
	 *            the parameter to set
	 */
	public void setParameter(String parameter) {
		if (null == parameter) {
			throw new IllegalArgumentException("The auxiliary command parameter cannot be null!");
		}
		this.parameter = parameter;
	}

	/**
	 * Round-trips with the parsing constructor only when the prefix has no colon and the command
	 * has no pipe.
	 */
	@Override
	public String toString() {
		return prefix + ':' + command + '|' + parameter;
	}

}
