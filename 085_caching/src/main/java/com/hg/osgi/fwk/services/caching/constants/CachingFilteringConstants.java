package com.hg.osgi.fwk.services.caching.constants;

/**
 * CachingFilteringKeys defines which key of Map can be used to define cache properties. Use toString() method to get
 * corresponding String value.
 */
public enum CachingFilteringConstants {
	/**
	 * Corresponds to unique identifier associated to this cache object.
	 */
	CACHING_ID,
	/**
	 * Corresponds to cache entry creation date.
	 */
	CACHING_DATE,
	/**
	 * Corresponds to the {@link String} representation of the class name of object.
	 */
	CACHING_CLASS_NAME,
	/**
	 * Corresponds to caching entry 'item type'.
	 */
	CACHING_ITEM_TYPE,
	/**
	 * Specifies if the cache will get the oldest objects.
	 */
	OLDEST,
	/**
	 * Corresponds to entry expiration date.
	 */
	CACHING_EXPIRATION_DATE,
	/**
	 * Specifies if the cache will get the newest objects.
	 */
	NEWEST;
}
