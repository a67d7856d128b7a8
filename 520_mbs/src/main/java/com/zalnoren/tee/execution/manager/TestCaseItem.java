package com.zalnoren.tee.execution.manager;

/**
 * A test case known to the test execution manager.
 */
public interface TestCaseItem {

	/** @return where the test case is, e.g. its file */
	String getLocation();
}
