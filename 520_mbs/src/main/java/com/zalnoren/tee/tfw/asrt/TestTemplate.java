package com.zalnoren.tee.tfw.asrt;

/**
 * The base of a test class of the test execution environment: its checks fail the running test
 * method with an {@link AssertionError}. {@link #setUp()} runs before and {@link #tearDown()} after
 * each test method.
 */
public abstract class TestTemplate {

	/**
	 * Empty by default; a test class overrides it to prepare each test method.
	 */
	public void setUp() throws Exception {
	}

	public void tearDown() throws Exception {
	}

	/**
	 * An AssertionError is an Error, so a catch of Exception in the test does not swallow it.
	 */
	public static void assertNotNull(String message, Object object) {
		if (object == null) throw new AssertionError(message);
	}

	public static void assertNull(String message, Object object) {
		if (object != null) throw new AssertionError(message + " (was " + object + ")");
	}

	public static void assertEquals(String message, int expected, int actual) {
		if (expected != actual) throw new AssertionError(message + " expected:<" + expected + "> but was:<" + actual + ">");
	}

	/**
	 * initCause works because the String constructor sets no cause; the cause shows in the stack
	 * trace.
	 */
	public static void fail(String message, Throwable cause) {
		AssertionError e = new AssertionError(message);
		e.initCause(cause);
		throw e;
	}
}
