package com.zalnoren.mbs.impl.services.da.internal.fim;

/**
 * Class for the task to be performed in the FIMThread
 * 
 *
 */
public interface FIMTask {

	/**
	 * Executes the task
	 */
	public void performTask();
}
