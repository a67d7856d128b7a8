package com.hg.osgi.fwk.utils.validation;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Turns the errors a validation collected into a {@link ValidationException}, and checks the
 * type of single values (a null value, that is an absent one, passes each check).
 */
public final class ValidationHelper {

	private ValidationHelper() {
	}

	/**
	 * @param errors the messages by invalid field
	 * @throws ValidationException when there is at least one error
	 */
	public static void checkErrors(final Map<String, String> errors) {
		// A null or empty map means no errors, and the method returns quietly.
		if (errors != null && !errors.isEmpty()) {
			throw new ValidationException(errors);
		}
	}

	/**
	 * @param name the field
	 * @param value null or an ISO date-time text
	 * @throws ValidationException when the value is not such a text
	 */
	public static void validateAsDate(final String name, final Object value) {
		if (value != null) {
			// A non-String value fails too: the ClassCastException from the cast is reported as
			// "not a date".
			try {
				DateTime.parse((String) value);
			} catch (ClassCastException | IllegalArgumentException e) {
				throw new ValidationException(name, "not a date: " + value, e);
			}
		}
	}

	/**
	 * @param name the field
	 * @param value null, a whole number or its decimal text
	 * @throws ValidationException when the value is neither
	 */
	public static void validateAsLong(final String name, final Object value) {
		// Boxed whole-number types pass without parsing. Any other value passes only if its
		// toString() parses as a long, so "42" passes but 2.0 or " 42" fail.
		if (value != null && !(value instanceof Long || value instanceof Integer || value instanceof Short
				|| value instanceof Byte)) {
			try {
				Long.parseLong(value.toString());
			} catch (NumberFormatException e) {
				throw new ValidationException(name, "not a long: " + value, e);
			}
		}
	}

	/**
	 * @param name the field
	 * @param value null or a map
	 * @throws ValidationException when the value is not a map
	 */
	public static void validateAsMap(final String name, final Object value) {
		if (value != null && !(value instanceof Map)) {
			throw new ValidationException(name, "not a map: " + value);
		}
	}

	/**
	 * @param value null or the name of a constant of the enumeration
	 * @param enumClass the enumeration
	 * @throws ValidationException (field: the enumeration's simple name) when it is not
	 */
	public static <E extends Enum<E>> void validateAsGoodValue(final Object value, final Class<E> enumClass) {
		// Only a String can pass. The error is filed under the enumeration's simple name, not
		// under a field name given by the caller.
		if (value != null && !(value instanceof String && EnumUtils.isInEnum(enumClass, (String) value))) {
			throw new ValidationException(enumClass.getSimpleName(), "not a value of " + enumClass.getSimpleName() + ": " + value);
		}
	}
}
