package com.zalnoren.tee.execution.feature;

/**
 * A named feature of the test executor, with its value.
 */
public interface Feature {

	String getName();

	/**
	 * May be null, as for an unset system property.
	 */
	Object getValue();
}
