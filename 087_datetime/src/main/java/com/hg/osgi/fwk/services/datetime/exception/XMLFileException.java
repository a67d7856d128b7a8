package com.hg.osgi.fwk.services.datetime.exception;

/**
 * Error while reading or parsing the time zone mapping XML file.
 */
public class XMLFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLFileException(final String message) {
		super(message);
	}

	/**
	 * Use this form to keep the parser or I/O error as the cause.
	 */
	public XMLFileException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
