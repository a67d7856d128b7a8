package com.hg.osgi.fwk.utils.validation;

/**
 * Checks an object of a given type.
 *
 * @param <T> the type of the objects checked
 */
public interface Validator<T> {

	/**
	 * @param object the object to check
	 * @throws ValidationException when it is not valid
	 */
	void validate(T object);
}
