package com.zalnoren.tee.tfw.asrt;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.manager.TestCaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A named suite of test methods, run in the order they were added. As a test case of the test
 * execution manager, its location and id are its class name.
 */
public class TestSuite implements TestCaseItem, TestCaseInfo {

	public final String name;

	public final String description;

	private final List tests = new ArrayList();

	public TestSuite(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/** Adds <code>test</code> to the end of the suite. */
	public void add(TestMethod test) {
		tests.add(test);
	}

	/** @return the test methods, in run order */
	public TestMethod[] getTests() {
		// Builds a new array on each call, so changing it leaves the suite's order as it is.
		return (TestMethod[]) tests.toArray(new TestMethod[tests.size()]);
	}

	public String getLocation() {
		// The runtime class, so a subclass reports its own name rather than TestSuite.
		return getClass().getName();
	}

	/**
	 * Id and location are always the same string.
	 */
	public String getId() {
		return getLocation();
	}
}
