package com.zalnoren.tee.execution.manager;

/**
 * The service of the test execution environment: knows the test cases and projects, makes
 * projects of them and runs one at a time.
 */
public interface TeeManager {

	TestCaseItem[] listTestCases();

	/**
	 * In TeeManagerImpl this is always empty; projects are made from test cases.
	 */
	TestProjectItem[] listProjects();

	/** @return the test case at <code>location</code>, configured by <code>externalConfig</code> (may be null) */
	TestCaseItem createTestCase(String location, String externalConfig) throws Exception;

	/** @return a project running <code>testCases</code> */
	TestProjectItem createProject(TestCaseItem[] testCases) throws Exception;

	/** @return the project at <code>location</code> */
	TestProjectItem createProject(String location) throws Exception;

	/** Starts running <code>project</code>. */
	Job execute(TestProjectItem project) throws Exception;

	/** @return the running job, or null */
	Job getCurrentJob();
}
