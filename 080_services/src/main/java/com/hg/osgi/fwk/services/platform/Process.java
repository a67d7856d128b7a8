package com.hg.osgi.fwk.services.platform;

/**
 * A running process of the system, as the process list shows it: its pid, command and user.
 */
public class Process {

	/**
	 * Held as a long, so ids beyond the int range still fit.
	 */
	private long pID;

	private String command;

	private String user;

	/**
	 * Leaves pID at 0 and command and user null until they are set.
	 */
	public Process() {
	}

	/**
	 * @param pID the process id
	 * @param command the command
	 * @param user the user running the process
	 */
	public Process(final long pID, final String command, final String user) {
		this.pID = pID;
		this.command = command;
		this.user = user;
	}

	public long getpID() {
		return pID;
	}

	public void setpID(final long pID) {
		this.pID = pID;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(final String command) {
		this.command = command;
	}

	public String getUser() {
		return user;
	}
}
