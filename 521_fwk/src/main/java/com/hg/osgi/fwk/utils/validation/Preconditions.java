package com.hg.osgi.fwk.utils.validation;

/**
 * Checks of argument values that throw a {@link ValidationException} naming the argument when a
 * check fails. The checks return the instance, so they can be chained.
 */
public final class Preconditions {

	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	private static final Preconditions INSTANCE = new Preconditions();

	private Preconditions() {
	}

	/**
	 * @return the instance
	 */
	public static Preconditions getInstance() {
		return INSTANCE;
	}

	/**
	 * @param name the name of the value
	 * @param value the value
	 * @return this instance
	 * @throws ValidationException when the value is null
	 */
	public Preconditions checkNotNull(final String name, final Object value) {
		if (value == null) {
			throw new ValidationException(name, name + " must not be null");
		}
		return this;
	}

	/**
	 * @param name the name of the value
	 * @param value the text; null counts as empty
	 * @param minLength the smallest length allowed
	 * @return this instance
	 * @throws ValidationException when the text is shorter
	 */
	public Preconditions checkMinLength(final String name, final String value, final int minLength) {
		// Null counts as length 0, so a null text passes only when minLength is 0 or less.
		if ((value == null ? 0 : value.length()) < minLength) {
			throw new ValidationException(name, name + " must be at least " + minLength + " characters long");
		}
		return this;
	}

	/**
	 * @param name the name of the value
	 * @param value the array; null counts as empty
	 * @param minLength the smallest number of elements allowed
	 * @return this instance
	 * @throws ValidationException when the array is shorter
	 */
	public Preconditions checkMinLength(final String name, final Object[] value, final int minLength) {
		// Null counts as no elements, so a null array passes only when minLength is 0 or less.
		if ((value == null ? 0 : value.length) < minLength) {
			throw new ValidationException(name, name + " must have at least " + minLength + " elements");
		}
		return this;
	}

	/**
	 * @param name the name of the value
	 * @param value the text; null counts as empty
	 * @param maxLength the greatest length allowed
	 * @return this instance
	 * @throws ValidationException when the text is longer
	 */
	public Preconditions checkMaxLength(final String name, final String value, final int maxLength) {
		// Null passes here; only a non-null text longer than maxLength fails. Chain checkNotNull
		// to reject null.
		if (value != null && value.length() > maxLength) {
			throw new ValidationException(name, name + " must be at most " + maxLength + " characters long");
		}
		return this;
	}

	/**
	 * @param name the name of the value
	 * @param value the number
	 * @return this instance
	 * @throws ValidationException when the number is not greater than zero
	 */
	public Preconditions checkPositive(final String name, final long value) {
		// Zero fails as well as negatives; an int argument is widened to long.
		if (value <= 0) {
			throw new ValidationException(name, name + " must be positive");
		}
		return this;
	}

	/**
	 * @param name the name of the value
	 * @param value the collection; null counts as empty
	 * @return this instance
	 * @throws ValidationException when the collection is null or empty
	 */
	public Preconditions checkNotEmpty(final String name, final java.util.Collection<?> value) {
		if (value == null || value.isEmpty()) {
			throw new ValidationException(name, name + " must not be empty");
		}
		return this;
	}

	/**
	 * @param name the name of the value
	 * @param value the number
	 * @param min the smallest value allowed
	 * @param max the greatest value allowed
	 * @return this instance
	 * @throws ValidationException when the number lies outside [min, max]
	 */
	public Preconditions checkRange(final String name, final int value, final int min, final int max) {
		// Both bounds are inclusive: with min 1 and max 10, 1 and 10 pass and 0 and 11 fail. When
		// min is greater than max, every value fails.
		if (value < min || value > max) {
			throw new ValidationException(name, name + " must be between " + min + " and " + max);
		}
		return this;
	}
}
