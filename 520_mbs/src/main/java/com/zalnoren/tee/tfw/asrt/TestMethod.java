/*
 * Splits a test id made of a class name, '#' and a method name into the two parts that the
 * TestInfo getters return.
 */
package com.zalnoren.tee.tfw.asrt;

import com.zalnoren.tee.execution.TestInfo;

/**
 * A test method of a suite, named "&lt;class name&gt;#&lt;method name&gt;".
 */
public class TestMethod implements TestInfo {

	public final String className;

	public final String methodName;

	public TestMethod(String id) {
		// Splits at the first '#', so "a.B#m#x" gives class "a.B" and method "m#x".
		int hash = id.indexOf('#');
		if (hash < 0) throw new IllegalArgumentException("Not a test method: " + id);
		className = id.substring(0, hash);
		methodName = id.substring(hash + 1);
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}
}
