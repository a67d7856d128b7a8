/*
 * Unchecked exception whose message always carries a fixed handler-factory tag, optionally
 * wrapping the exception that caused it.
 */
package com.zalnoren.mbs.impl.services.automation.handler.item.util;

public class HandlerInitializationException extends RuntimeException {
	
	/**
	 * Tag in brackets, then the message, giving e.g. "[FI Module Handler Factory]: no admin".
	 */
	static String format = "[%s]: %s";

	public HandlerInitializationException(String message) {
		super(String.format(format, "FI Module Handler Factory", message));
	}

	public HandlerInitializationException(String message, Exception iae) {
		super(String.format(format, "FI Module Handler Factory", message), iae);
	}
}
