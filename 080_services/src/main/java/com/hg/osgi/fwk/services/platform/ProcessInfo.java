package com.hg.osgi.fwk.services.platform;

/**
 * This class provides information about a process which is in the config.
 * 
 */
public class ProcessInfo {
	/**
	 * The fields are mutable and every setter accepts null, so a ProcessInfo is a plain holder
	 * with no validation.
	 */
	private String exec;
	private String path;
	private String commandStart;
	private String commandStop;
	private String watch;

	/**
	 * Constructor
	 * 
	 * @param exec
	 *            The process name.
	 * @param path
	 *            The path to the process.
	 * @param commandStart
	 *            The command which should be executed to start the process.
	 * @param commandStop
	 *            The command which should be executed to stop the process.
	 * @param watch
	 *            The parameter which should be monitored in the ps command for which process.
	 */
	public ProcessInfo(String exec, String path, String commandStart, String commandStop, String watch) {
		// The arguments are stored as given; no copying, trimming or null checks are done.
		super();
		this.exec = exec;
		this.path = path;
		this.commandStart = commandStart;
		this.commandStop = commandStop;
		// The watch value is the text looked for in the ps output to decide whether this process
		// is running.
		this.watch = watch;
	}

	/**
	 * Returns the process name
	 * 
	 * @return {@link String} object that contains information about the process name
	 */
	public String getExec() {
		return exec;
	}

	/**
	 * Set the process name
	 * 
	 * @param exec
	 *            {@link String} object that contains information about the process name
	 */
	public void setExec(String exec) {
		// Setters change this instance in place, so a ProcessInfo shared between callers is seen
		// changed by all of them.
		this.exec = exec;
	}

	/**
	 * Returns the process path
	 * 
	 * @return {@link String} object that contains information about the process path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set the process path
	 * 
	 * @param path
	 *            {@link String} object that contains information about the process path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the start command
	 * 
	 * @return {@link String} object that contains information about the start command
	 */
	public String getCommandStart() {
		return commandStart;
	}

	/**
	 * Set the process start command
	 * 
	 * @param commandStart
	 *            {@link String} object that contains information about the start command
	 */
	public void setCommandStart(String commandStart) {
		this.commandStart = commandStart;
	}

	/**
	 * Returns the stop command
	 * 
	 * @return {@link String} object that contains information about the stop command
	 */
	public String getCommandStop() {
		return commandStop;
	}

	/**
	 * Set the process stop command
	 * 
	 * @param commandStop
	 *            {@link String} object that contains information about the stop command
	 */
	public void setCommandStop(String commandStop) {
		this.commandStop = commandStop;
	}

	/**
	 * Returns the process watch command
	 * 
	 * @return {@link String} object that contains information about the watch command
	 */
	public String getWatch() {
		// May be null if none was given at construction; callers matching ps output must check for
		// that.
		return watch;
	}

	/**
	 * Set the process watch command
	 * 
	 * @param watch
	 *            {@link String} object that contains information about the watch command
	 */
	public void setWatch(String watch) {
		this.watch = watch;
	}
}
