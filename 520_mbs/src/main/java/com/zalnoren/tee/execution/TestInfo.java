package com.zalnoren.tee.execution;

/**
 * A test method of a test case.
 */
public interface TestInfo {

	/**
	 * Class name and method name together name one test method.
	 */
	String getClassName();

	String getMethodName();
}
