package com.zalnoren.mbs.services.pm;

/**
 * Follows the progress of a long task and tells the task whether it was canceled.
 */
public interface ProgressMonitor {

	/**
	 * A task begins.
	 *
	 * @param name the task's name
	 * @param totalWork the amount of work the task will do
	 */
	void startTask(String name, int totalWork);

	/**
	 * @param work the amount of work done so far
	 */
	void workPerformed(int work);

	/**
	 * The task ended.
	 */
	void done();

	/**
	 * @return whether the task is to stop
	 */
	boolean isCanceled();
}
