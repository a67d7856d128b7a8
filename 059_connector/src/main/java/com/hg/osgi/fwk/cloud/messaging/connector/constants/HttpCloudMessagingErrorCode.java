package com.hg.osgi.fwk.cloud.messaging.connector.constants;

/**
 * <code>HttpCloudMessagingErrorCode</code> Class in charge of the error code management for the http
 * connector.
 */
public class HttpCloudMessagingErrorCode {

	/** The code returned when the url is invalid. */
	public static final int INVALID_URL = 300;

	/** The code returned when the server cannot be found (404 error code). */
	public static final int NOT_FOUND = 310;

	/** The code returned when there is a server error (500 error code). */
	public static final int SYSTEM_ERROR = 320;

	/**
	 * Only the static constants are used; the private constructor keeps this holder from being
	 * instantiated.
	 */
	private HttpCloudMessagingErrorCode() {
		// Private constructor to hide the default one
	}

}
