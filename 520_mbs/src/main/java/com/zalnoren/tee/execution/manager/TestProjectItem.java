package com.zalnoren.tee.execution.manager;

import java.util.Map;

/**
 * A test project known to the test execution manager: test cases run as one task.
 */
public interface TestProjectItem {

	/** @return where the project is, e.g. its file */
	String getLocation();

	/** Sets how the project runs, e.g. run.unit=pass and run.value=&lt;passes&gt;. */
	void setConfiguration(Map configuration);
}
