package com.zalnoren.tee.tfw.asrt;

import java.util.ArrayList;
import java.util.List;

/**
 * A named suite of test methods, run in the order they were added.
 */
public class TestSuite {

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
}
