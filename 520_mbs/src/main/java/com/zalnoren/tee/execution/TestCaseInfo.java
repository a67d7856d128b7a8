package com.zalnoren.tee.execution;

/**
 * A test case of a task.
 */
public interface TestCaseInfo {

	/** @return the test case's id */
	String getId();
}
