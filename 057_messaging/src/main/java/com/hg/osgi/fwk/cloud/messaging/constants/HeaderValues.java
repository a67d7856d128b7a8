package com.hg.osgi.fwk.cloud.messaging.constants;

/**
 * These are the standard values for the MESSAGE_TYPE header.
 */
public class HeaderValues {
	/** Message type for Mail notification */
	public static final String TYPE_MAIL = "message.notification.mail";
	/** Message type for Mobile push notification */
	public static final String TYPE_PUSH = "message.notification.push";
	
	// private constructor
	private HeaderValues() { }
}
