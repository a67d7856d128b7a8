package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;

/**
 * Service that starts operating system processes for its callers, with the permissions of the
 * service rather than those of the caller.
 */
public interface MonitoredRuntimeService {

	/**
	 * Starts the command; the caller reads its output and waits for its end.
	 *
	 * @param cmd the command and its arguments
	 * @param env the environment as "name=value" entries, or null to inherit
	 * @param dir the working directory, or null for the current one
	 * @return the started process
	 * @throws IOException if the command cannot be started
	 */
	public MonitoredProcess exec(String[] cmd, String[] env, File dir) throws IOException;

	/**
	 * Starts the command in the background: its output is read and dropped, so it never blocks
	 * on a full pipe.
	 *
	 * @param cmd the command and its arguments
	 * @param env the environment as "name=value" entries, or null to inherit
	 * @param dir the working directory, or null for the current one
	 * @return the started process
	 * @throws IOException if the command cannot be started
	 */
	public MonitoredProcess bg(String[] cmd, String[] env, File dir) throws IOException;
}
