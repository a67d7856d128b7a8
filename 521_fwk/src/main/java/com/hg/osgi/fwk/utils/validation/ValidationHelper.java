package com.hg.osgi.fwk.utils.validation;

import java.util.Map;

/**
 * Turns the errors a validation collected into a {@link ValidationException}.
 */
public final class ValidationHelper {

	private ValidationHelper() {
	}

	/**
	 * @param errors the messages by invalid field
	 * @throws ValidationException when there is at least one error
	 */
	public static void checkErrors(final Map<String, String> errors) {
		if (errors != null && !errors.isEmpty()) {
			throw new ValidationException(errors);
		}
	}
}
