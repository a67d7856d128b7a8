/*
 * Implements the tee terminate console command, alias t, which prints a tee.terminate header
 * followed by => and then cancels whatever Job the TeeManager reports as current.
 */
package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TeeManager;

import java.io.PrintStream;

final class TerminateCommand extends AbstractCommand {

	private static final String COMMAND = "terminate";

	private final TeeManager managementService;

	TerminateCommand(TeeManager managementService) {
		super( new String[] {COMMAND, "t"},
				"Terminates the currently executed Task (TC/Project).",
				null );
		this.managementService = managementService;
	}

	@Override
	public void execute(String[] args, PrintStream result) {
		StringBuffer sb = new StringBuffer();
		sb.append(TeeConsoleGroup.GROUP_NAME).append('.').append(COMMAND);
		sb.append("\n=>");
		println(result, sb.toString());
		// Get and terminate currently run Job by the service
		Job jb = managementService.getCurrentJob();
		// A null current Job means nothing is running, so a warning is printed instead of
		// cancelling.
		if (jb != null) {
			jb.cancel();
		} else {
			printWarning(result, "There is no running Job (TC/Project)!");
		}
	}
}
