package com.zalnoren.tee.execution.spi;

import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.manager.TeeManager;

/**
 * The test execution manager as its implementation sees it: with its test executor.
 */
public interface TeeManagerSpi extends TeeManager {

	/**
	 * Declared on this implementation-side view of the manager, next to what TeeManager gives.
	 */
	TestExecutor getTestExecutor();
}
