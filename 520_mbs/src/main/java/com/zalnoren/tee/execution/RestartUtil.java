package com.zalnoren.tee.execution;

/**
 * What a task run keeps over a restart of the framework: the arguments of the task's execute
 * command and the current pass. The system property tee.restarting tells the restarted framework
 * that it is to run the task again.
 */
public class RestartUtil {

	/** The arguments of the execute command that started the task. */
	public static String taskArgs;

	/** The 0-based pass of the running task. */
	public static long currentPass;

	/** @return true when the framework was restarted by a running task */
	public static boolean isRestarting() {
		// True only when the property is set to "true", ignoring case.
		return Boolean.getBoolean("tee.restarting");
	}
}
