package com.zalnoren.util.concurrent;

/**
 * Told by {@link AsyncUtil} about a task that runs longer than the allowed time.
 */
public interface HangedTaskHandler {

	/**
	 * Called when the task has been running longer than the hang timeout of its AsyncUtil.
	 *
	 * @param task the hanged task
	 */
	public void hanged(Runnable task);
}
