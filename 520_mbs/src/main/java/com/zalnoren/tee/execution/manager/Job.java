package com.zalnoren.tee.execution.manager;

/**
 * The run of a test project by the test execution manager.
 */
public interface Job {

	/** Stops the run. */
	void cancel();
}
