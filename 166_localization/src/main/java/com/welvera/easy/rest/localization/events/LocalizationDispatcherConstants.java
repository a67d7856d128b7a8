package com.welvera.easy.rest.localization.events;

/**
 * Defines the constants linked to Localization events
 * 
 *
 */
public class LocalizationDispatcherConstants {

	/**
	 * Defines the prefix of topic
	 */
	public static final String LOCALIZATION_TOPIC_PREFIX = "com/welvera/txa100/localization/";
	/**
	 * Defines the started topic
	 */
	public static final String LOCALIZATION_TOPIC_STARTED = LOCALIZATION_TOPIC_PREFIX + "STARTED";
	/**
	 * Defines the stopped topic
	 */
	public static final String LOCALIZATION_TOPIC_STOPPED = LOCALIZATION_TOPIC_PREFIX + "STOPPED";
	/**
	 * Defines the refresh topic
	 */
	public static final String LOCALIZATION_TOPIC_REFRESH = LOCALIZATION_TOPIC_PREFIX + "REFRESH";
	/**
	 * Defines the updated topic
	 */
	public static final String LOCALIZATION_EFFECT_TOPIC_UPDATED = LOCALIZATION_TOPIC_PREFIX + "UPDATED";

	/**
	 * Defines the prefix of topic
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_PREFIX = "com/welvera/txa100/localizationitems/";
	/**
	 * Defines the added topic
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_ADDED = LOCALIZATION_ITEM_TOPIC_PREFIX + "ADDED";
	/**
	 * Defines the removed topic
	 */
	public static final String LOCALIZATION_ITEM_TOPIC_REMOVED = LOCALIZATION_ITEM_TOPIC_PREFIX + "REMOVED";

	/**
	 * Defines the error topic
	 */
	public static final String LOCALIZATION_TOPIC_ERROR = LOCALIZATION_TOPIC_PREFIX + "ERROR";

	/**
	 * Defines the started topic for visualization
	 */
	public static final String LOCALIZATION_AND_VISUALIZATION_TOPIC_STARTED = LOCALIZATION_TOPIC_PREFIX + "visualization/" + "STARTED";
	/**
	 * Defines the stopped topic for visualization
	 */
	public static final String LOCALIZATION_AND_VISUALIZATION_TOPIC_STOPPED = LOCALIZATION_TOPIC_PREFIX + "visualization/" + "STOPPED";

	/**
	 * Defines the prefix of topic for visualization
	 */
	public static final String VISUALIZATION_TOPIC_PREFIX = "com/welvera/txa100/visualization/";
	/**
	 * Defines the added topic for visualization
	 */
	public static final String VISUALIZATION_ITEM_ADDED = VISUALIZATION_TOPIC_PREFIX + "ADDED";
	/**
	 * Defines the deleted topic for visualization
	 */
	public static final String VISUALIZATION_ITEM_DELETED = VISUALIZATION_TOPIC_PREFIX + "DELETED";

	/**
	 * Defines a private constructor to avoid instantiation
	 */
	private LocalizationDispatcherConstants() {
	}
}
