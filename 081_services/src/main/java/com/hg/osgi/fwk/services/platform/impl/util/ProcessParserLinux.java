/*
 * Interprets the text output of the Linux pidof and ps commands. A process exists when any output
 * line is non-empty, and the process list is built from the pid, user and command columns of each
 * row after the header.
 */
package com.hg.osgi.fwk.services.platform.impl.util;

import com.hg.osgi.fwk.services.platform.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessParserLinux extends AbstractProcessParser {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** user position */
	private static final int POSITION_USER = 1;
	/** command position */
	private static final int POSITION_CMD = 2;
	/** PID position */
	private static final int POSITION_PID = 0;

	@Override
	public boolean parseExistProcess(BufferedReader inputStream) throws IOException {
		if (inputStream == null) {
			return false;
		}
		boolean res = false;
		// Read process output while it's alive
		String pidFromInputStream = null;
		// Keeps reading after a match so the whole output is consumed; if pidof prints 812 the
		// result is true, and with no output it is false.
		while ((pidFromInputStream = inputStream.readLine()) != null) {
        		if (!res) {
        			res = !pidFromInputStream.isEmpty();
        		}
		}

		return res;
	}

	@Override
	public List<Process> parseListProcess(BufferedReader inputStream) throws IOException {
		List<Process> listProcesses = new ArrayList<Process>();
		if (inputStream == null) {
			return listProcesses;
		}
		// Read columns headers
		if (inputStream.readLine() != null) {
			// Read process output
			String processInfos = null;
			while ((processInfos = inputStream.readLine()) != null) {
				// new line processs
				processInfos = processInfos.trim().replaceAll(" +", " ");
				String[] lineTab = processInfos.split(" ");
				try {
					Process process = new Process(Long.parseLong(lineTab[POSITION_PID]),
							lineTab[POSITION_CMD], lineTab[POSITION_USER]);
					listProcesses.add(process);
				} catch (NumberFormatException e) {
					logger.error("error while parsing list processes", e);
				}
			}
		}
		return listProcesses;
	}
}
