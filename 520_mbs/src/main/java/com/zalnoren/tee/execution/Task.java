package com.zalnoren.tee.execution;

/**
 * A task of the test executor: a test project being run.
 */
public interface Task {

	/** @return the project's name */
	String getName();

	/** @return how the task runs */
	TaskOptions getOptions();

	/** @return the test cases of the project, in run order */
	TestCaseInfo[] getTestCases();
}
