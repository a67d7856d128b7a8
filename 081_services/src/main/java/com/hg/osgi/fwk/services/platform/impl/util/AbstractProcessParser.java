package com.hg.osgi.fwk.services.platform.impl.util;

import com.hg.osgi.fwk.services.platform.Process;
import com.zalnoren.util.process.MonitoredProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses output of platform process commands and runs executables through a shell.
 */
public abstract class AbstractProcessParser {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * is Process exist
	 * @param inputStream : bufferedReader from Process
	 * @return boolean True if the process exists, otherwise False
	 * @throws IOException io exception
	 */
	public abstract boolean parseExistProcess(BufferedReader inputStream) throws IOException;

	/**
	 * parse list processes
	 * @param inputStream : bufferedReader from Process
	 * @return List<Process> the list of processes
	 * @throws IOException /
	 */
	public abstract List<Process> parseListProcess(BufferedReader inputStream) throws IOException;

	/**
	 * call process on shell
	 * 
	 * @param destPath Executable object path
	 * @param destFileName Executable object name
	 * @throws IOException /
	 * @return boolean
	 */
	public boolean exec(String destPath, String destFileName, String shellCommand, String shellOption)
			throws IOException {
		boolean res = false;
		Path sourcePath = Paths.get(destPath, destFileName);
		// The target path is passed as a single argument after the shell option, so with "-c" the
		// shell runs it as one command string.
		String[] cmdarray = new String[3];
		cmdarray[0] = shellCommand;
		cmdarray[1] = shellOption;
		cmdarray[2] = sourcePath.toAbsolutePath().toString();

		try {
			// The constructor parameters other than cmdarray belong to MonitoredProcess and their
			// meaning is not shown here.
			MonitoredProcess syncProcess = new MonitoredProcess(cmdarray, 100L, true, null);
			int exitValue = syncProcess.waitFor();
			logger.debug("exit for {} {} {} : {} ", shellCommand, shellOption, sourcePath.toAbsolutePath()
					.toString(), String.valueOf(exitValue));

			// Only exit code 0 counts as success; any other code returns false.
			res = (exitValue == 0);
		} catch (InterruptedException e) {
			logger.error("bad exit for {} {} {}", shellCommand, shellOption, sourcePath.toAbsolutePath()
					.toString(), e);
		}
		return res;
	}
}
