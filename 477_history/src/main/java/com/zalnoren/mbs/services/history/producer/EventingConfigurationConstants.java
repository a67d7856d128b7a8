package com.zalnoren.mbs.services.history.producer;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The holder interface for constants related to the eventing configuration of the history services.
 */
@ProviderType
public interface EventingConfigurationConstants {
	/**
	 * The group element of the eventing configuration.
	 */
	public static final String	GROUP = "mbs/history/eventing";
	/**
	 * The filter element of the eventing configuration.
	 */
	public static final String	PROPERTY_FILTER = "filter";
	/**
	 * The eventing topic element of the eventing configuration.
	 */
	public static final String	PROPERTY_TOPIC = "topic";
	/**
	 * The value element of the eventing configuration.
	 */
	public static final String	PROPERTY_VALUE = "value";
}
