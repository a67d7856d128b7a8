package com.hg.osgi.fwk.utils.validation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unchecked exception telling that some values are not valid, with a message for each invalid
 * field.
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> errors;

	/**
	 * @param field the invalid field
	 * @param message what is wrong with it
	 */
	public ValidationException(final String field, final String message) {
		this(Collections.singletonMap(field, message));
	}

	/**
	 * @param field the invalid field
	 * @param message what is wrong with it
	 * @param cause the error that showed it
	 */
	public ValidationException(final String field, final String message, final Throwable cause) {
		// The chained constructor sets no cause, so initCause can still be called once here; a
		// null cause leaves getCause() null.
		this(field, message);
		initCause(cause);
	}

	/**
	 * @param errors the messages by invalid field
	 */
	public ValidationException(final Map<String, String> errors) {
		super(describe(errors));
		// The LinkedHashMap copy keeps the caller's order and ignores later changes to the
		// caller's map. getErrors hands out this copy itself, which callers can modify.
		this.errors = new LinkedHashMap<>(errors);
	}

	private static String describe(final Map<String, String> errors) {
		// Example: {name=too short, age=negative} gives "name: too short; age: negative". An empty
		// map gives an empty message.
		final StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> error : errors.entrySet()) {
			if (text.length() > 0) {
				text.append("; ");
			}
			text.append(error.getKey()).append(": ").append(error.getValue());
		}
		return text.toString();
	}

	/**
	 * @return the messages by invalid field
	 */
	public Map<String, String> getErrors() {
		return errors;
	}
}
