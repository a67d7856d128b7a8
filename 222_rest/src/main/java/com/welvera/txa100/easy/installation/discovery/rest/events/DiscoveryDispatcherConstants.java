/*
 * Builds the REST event topic strings for one-off and cyclic product discovery by joining a shared
 * root, a discovery branch and an event suffix. Only the joined topics and the root are public.
 */
package com.welvera.txa100.easy.installation.discovery.rest.events;

/**
 * This class defines the event topics specific to the Easy discovery rest service.
 */
public final class DiscoveryDispatcherConstants {
	/**
	 * Topics are built by concatenation; for example the cyclic updated topic is
	 * com/welvera/txa100/productcyclicdiscovery/UPDATED.
	 */
	private static final String	CHANNELS								= "/channels";
	// TYPES EVENTS
	private static final String	UPDATED									= "/UPDATED";

	/**
	 * Each suffix starts with a slash, so plain concatenation forms the separator; for example,
	 * REST_DISCOVERY_TOPIC + STARTED gives com/welvera/txa100/productdiscovery/STARTED.
	 */
	private static final String	STARTED									= "/STARTED";

	private static final String	STOPPED									= "/STOPPED";

	private static final String	CANCELED								= "/CANCELED";

	private static final String	FAILED									= "/FAILED";

	private static final String	ADDED									= "/ADDED";

	private static final String	FINISHED								= "/FINISHED";

	/**
	 * This is the public root that both discovery branches build on.
	 */
	public static final String	REST_TXA_100_TOPIC						= "com/welvera/txa100";

	private static final String	REST_DISCOVERY_TOPIC					= REST_TXA_100_TOPIC + "/productdiscovery";

	public static final String	REST_TOPIC_DISCOVERY_STARTED			= REST_DISCOVERY_TOPIC + STARTED;

	public static final String	REST_TOPIC_DISCOVERY_STOPPED			= REST_DISCOVERY_TOPIC + STOPPED;

	public static final String	REST_TOPIC_DISCOVERY_CANCELED			= REST_DISCOVERY_TOPIC + CANCELED;

	public static final String	REST_TOPIC_DISCOVERY_FAILED				= REST_DISCOVERY_TOPIC + FAILED;

	/**
	 * The medium segment sits between branch and suffix, giving
	 * com/welvera/txa100/productdiscovery/TP/FINISHED; the RF topic below differs only in that
	 * segment.
	 */
	public static final String	REST_TOPIC_DISCOVERY_PRODUCT_TP_FINISHED			= REST_DISCOVERY_TOPIC + "/TP" + FINISHED;

	public static final String	REST_TOPIC_DISCOVERY_PRODUCT_RF_FINISHED			= REST_DISCOVERY_TOPIC + "/RF" + FINISHED;

	public static final String	REST_TOPIC_DISCOVERY_PRODUCT_ADDRESSED				= REST_DISCOVERY_TOPIC + "/ADDRESSED";

	/**
	 * The channels group adds a /channels level, for example
	 * com/welvera/txa100/productdiscovery/channels/ADDED.
	 */
	public static final String	REST_TOPIC_DISCOVERY_CHANNELS_ADDED		= REST_DISCOVERY_TOPIC + CHANNELS + ADDED;
	public static final String	REST_TOPIC_DISCOVERY_CHANNELS_STARTED	= REST_DISCOVERY_TOPIC + CHANNELS + STARTED;
	public static final String	REST_TOPIC_DISCOVERY_CHANNELS_FINISHED	= REST_DISCOVERY_TOPIC + CHANNELS + FINISHED;

	private static final String	REST_CYCLIC_DISCOVERY_TOPIC				= REST_TXA_100_TOPIC + "/productcyclicdiscovery";

	public static final String	REST_TOPIC_CYCLIC_DISCOVERY_STARTED		= REST_CYCLIC_DISCOVERY_TOPIC + STARTED;

	public static final String	REST_TOPIC_CYCLIC_DISCOVERY_STOPPED		= REST_CYCLIC_DISCOVERY_TOPIC + STOPPED;

	public static final String	REST_TOPIC_CYCLIC_DISCOVERY_CANCELED	= REST_CYCLIC_DISCOVERY_TOPIC + CANCELED;

	public static final String	REST_TOPIC_CYCLIC_DISCOVERY_FAILED		= REST_CYCLIC_DISCOVERY_TOPIC + FAILED;

	/**
	 * This uses a literal suffix without underscores, so the topic is
	 * com/welvera/txa100/productcyclicdiscovery/AUTOMATICPERIODENDED.
	 */
	public static final String	REST_TOPIC_CYCLIC_DISCOVERY_AUTOMATIC_PERIOD_ENDED_TOPIC		= REST_CYCLIC_DISCOVERY_TOPIC
																										+ "/AUTOMATICPERIODENDED";

	/**
	 * UPDATED is used only in the cyclic branch; the one-off branch has no updated topic.
	 */
	public static final String	REST_TOPIC_CYCLIC_DISCOVERY_UPDATED		= REST_CYCLIC_DISCOVERY_TOPIC + UPDATED;


	private DiscoveryDispatcherConstants() {
		// Contructor is not public : static class
	}
}
