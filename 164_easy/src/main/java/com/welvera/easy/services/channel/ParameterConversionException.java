package com.welvera.easy.services.channel;

/**
 * A channel parameter value could not be converted between its catalog form and the form
 * written to the product.
 */
public class ParameterConversionException extends Exception {

	/**
	 * A fixed version id keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public ParameterConversionException(String message) {
		super(message);
	}

	/**
	 * @param message what failed
	 * @param cause the error of the conversion
	 */
	public ParameterConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
