/*
 * Header keys for CloudMessage: its constructor fills type, topic and timestamp, and
 * generateIdHeader puts a random UUID under id.
 */
package com.hg.osgi.fwk.cloud.messaging.constants;

public class HeaderKeys {

	public static final String HEADERS = "headers";
	public static final String MESSAGE_ID = "id";
	public static final String MESSAGE_TYPE = "type";
	public static final String TOPIC = "topic";
	public static final String TIMESTAMP = "timestamp";
	
	// private constructor
	private HeaderKeys() { }
}
