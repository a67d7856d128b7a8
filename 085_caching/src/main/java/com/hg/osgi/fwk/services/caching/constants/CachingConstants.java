package com.hg.osgi.fwk.services.caching.constants;

/**
 * Class define unique Caching service values.
 */
public class CachingConstants {

	/**
	 * Configurable name use to construct persistence path or MappableEntity.
	 */
	public static final String CONFIGURABLE_NAME = "Caching";

	/**
	 * Property name whose value is the number of seconds during which the
	 * cached items should not be removed, even if maximum count is reached.
	 */
	public static final String PROP_CACHE_DURATION = "cache.duration";

	/**
	 * Default number cache duration value in seconds.
	 */
	public static final int PROP_CACHE_DURATION_DEFAULT_VALUE = 1 * 60 * 60;

	/**
	 * Short service description to expose in UI.
	 */
	public static final String PROP_CACHE_DURATION_DESC = "Minimum duration in seconds of the time the items will stay in the cache.";

	/**
	 * Property name whose value is the maximum number of items to retain in the cache.
	 */
	public static final String PROP_MAX_NUMBER_OF_CACHED_ITEMS = "cache.maxitems";

	/**
	 * Default number of items to retain in the cache.
	 */
	public static final int PROP_MAX_NUMBER_OF_CACHED_ITEMS_DEFAULT_VALUE = 10000;

	/**
	 * Short service description to expose in UI.
	 */
	public static final String PROP_MAX_NUMBER_OF_CACHED_ITEMS_DESC = "Maximum number of items to hold in cache";

	/**
	 * The PRUNE_OLD_ENTITIES_FREQUENCE is the property to remove all the out dated entities in cache.
	 */
	public static final String PRUNE_OLD_ENTITIES_FREQUENCE = "prune.old.items.frequence";

	/**
	 * The Constant PRUNE_OLD_ENTITIES_FREQUENCE_DEFAULT_VALUE.
	 */
	public static final int PRUNE_OLD_ENTITIES_FREQUENCE_DEFAULT_VALUE = 10 * 60 * 1000;

	/**
	 * The prune frequence description of the caching manager.
	 */
	public static final String PRUNE_OLD_ENTITIES_FREQUENCE_DESC = "Time between each removal of outdated items";

	/**
	 * The caching manager persistence property which force to persist cache.
	 */
	public static final String USE_PERSISTENCE = "use.persistence";

	/**
	 * Value is equal to true if we have to persist the cache, false otherwise.
	 */
	public static final boolean USE_PERSISTENCE_DEFAULT_VALUE = true;

	/**
	 * Description of the persistence property.
	 */
	public static final String USE_PERSISTENCE_DESC = "True if the cache should be persisted, false otherwise";

	/**
	 * Suffix to apply to entity config name to persist its list of identifier.
	 */
	public static final String ENTITY_LIST_SUFFIX = "_list";

	/**
	 * Do not instiate this class.
	 */
	private CachingConstants() {
	}

}
