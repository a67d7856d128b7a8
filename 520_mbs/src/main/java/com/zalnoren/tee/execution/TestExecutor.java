package com.zalnoren.tee.execution;

import com.zalnoren.tee.execution.feature.FeatureMap;

/**
 * Runs the tasks of the test execution environment, one at a time.
 */
public interface TestExecutor {

	/** @return the executor's features */
	FeatureMap getFeatures();

	/** @return the running task, or null */
	Task getTask();

	/** @return the running test case of the task, or null */
	TestCaseInfo getCurrentTestCase();

	/** @return the running test method, or null */
	TestInfo getCurrentTest() throws Exception;
}
