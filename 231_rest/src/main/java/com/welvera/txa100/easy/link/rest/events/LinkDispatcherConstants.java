/*
 * Builds the REST event topic names by appending an action suffix to a shared link prefix. For
 * example, REST_TOPIC_LINK_REMOVED resolves to com/welvera/txa100/link/REMOVED.
 */
package com.welvera.txa100.easy.link.rest.events;

/**
 * Event notification constants
 * 
 * 
 */
public final class LinkDispatcherConstants {

	private static final String REMOVED = "/REMOVED";

	private static final String UPDATED = "/UPDATED";

	private static final String FAILED = "/FAILED";

	private static final String ADDED = "/ADDED";

	public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

	private static final String REST_LINK_TOPIC = REST_TXA_100_TOPIC + "/link";

	public static final String REST_TOPIC_LINK_ADDED = REST_LINK_TOPIC + ADDED;

	public static final String REST_TOPIC_LINK_REMOVED = REST_LINK_TOPIC
			+ REMOVED;

	public static final String REST_TOPIC_LINK_UPDATED = REST_LINK_TOPIC
			+ UPDATED;

	/**
	 * This suffix is written inline instead of through a shared constant, giving
	 * com/welvera/txa100/link/OVERFLOW_PREDICTION.
	 */
	public static final String REST_TOPIC_LINK_OVERFLOW_PREDICTION = REST_LINK_TOPIC
			+ "/OVERFLOW_PREDICTION";

	public static final String REST_TOPIC_LINK_FAILED = REST_LINK_TOPIC
			+ FAILED;

	private LinkDispatcherConstants() {
	}
}
