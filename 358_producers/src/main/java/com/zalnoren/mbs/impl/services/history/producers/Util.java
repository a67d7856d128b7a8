/*
 * Static helpers for the producer handlers: turning a configured value property into a reference
 * path and building an IllegalArgumentException that carries a cause.
 */
package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.services.history.spi.HistoryUtil;

import java.util.Collections;
import java.util.List;

public class Util {

	private static final char VAR_START_CHAR = '$';
	private static final char VAR_START_SECOND_CHAR = '{';
	private static final char VAR_END_CHAR = '}';

	
	private Util() {
		// only static methods
	}
	
	/**
	 * A value not in the form ${...} is taken literally as a one-element path, e.g. "total" gives
	 * [total]; only a string starting with ${ and ending with } goes to HistoryUtil, and fewer
	 * than 3 characters cannot hold both markers.
	 */
	public static List<String> validateValueReferencePath(String valueProperty) {
		int len = valueProperty.length();
		// Empty -> throw exception
		if (len==0) {
			throw new IllegalArgumentException("Value property is empty");
		}
		if (len<3 || valueProperty.charAt(0) != VAR_START_CHAR 
				|| valueProperty.charAt(1) != VAR_START_SECOND_CHAR || valueProperty.charAt(len-1) != VAR_END_CHAR) {
			// no variable reference
			return Collections.singletonList(valueProperty);
		} else {
			return HistoryUtil.getReferencePath(valueProperty);
		}
	}
	
	/**
	 * The message-only constructor is used and the cause is attached through initCause, so the
	 * returned exception carries both.
	 */
	public static IllegalArgumentException newIllegalArgumentException(String msg, Throwable cause) {
		IllegalArgumentException iae = new IllegalArgumentException(msg);
		iae.initCause(cause);
		return iae;
	}
}
