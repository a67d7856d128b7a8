package com.hg.osgi.fwk.cloud.messaging.constants;

/**
 * Error codes used for the entire framework
 * 
 */
public class CloudMessagingErrorCode {

	// constants
	public static final int CONNECTION_ERROR = 100;
	/**
	 * Callers compare these codes as plain ints, so each value must stay distinct.
	 */
	public static final int MALFORMED_MESSAGE = 200;
	public static final int NOT_AUTHORIZED = 210;
	public static final int UNKNOWN_ERROR = 900;
	public static final int FULL_QUEUE = 1000;
	
	// private constructor
	private CloudMessagingErrorCode() {	}
}
