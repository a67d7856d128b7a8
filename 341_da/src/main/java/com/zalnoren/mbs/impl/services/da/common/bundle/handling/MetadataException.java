package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * An exception used for cases when metadata provided to a bundle handler builder or by bundle manifest headers is
 * missing or wrong.
 */
public class MetadataException extends Exception {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 5897922852626582348L;

	///////////////////
	// constructors
	///////////////////

	/**
	 * Creates a parameterless <code>MetadataException</code> instance.
	 */
	public MetadataException () {
		// No message; callers that need detail use the message constructor.
		super();
	}

	/**
	 * Creates a <code>MetadataException</code> instance having a given message.
	 *
	 * @param message The value of the message with which this exception is to be initialized.
	 */
	public MetadataException (String message) {
		// The message is the only state this exception carries.
		super(message);
	}
}
