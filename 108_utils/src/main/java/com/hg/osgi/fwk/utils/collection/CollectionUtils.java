package com.hg.osgi.fwk.utils.collection;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains utility for collection manipulation.
 * 
 *
 */
public final class CollectionUtils {
    /**
     * This logger is used only to record failed casts in getValue, at debug level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionUtils.class);

    /**
     * Private constructor to avoid instancing.
     */
    private CollectionUtils() {
    }

    /**
     * Helper method to check on null or empty.
     * 
     * @param collection
     *            Collection to check
     * @return true if the collection is null or empty otherwise false.
     */
    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Helper method to check on null or empty.
     * 
     * @param map
     *            Map to check
     * @return true if the map is null or empty otherwise false.
     */
    public static boolean isMapNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Get mapped key/values inside the given map based on the given key/value.
     * 
     * @param map
     *            the Map containing mappings
     * @param keyOrValue
     *            the key or value to map.
     * @return the mapped values in a list. Empty list if nothing is found.
     */
    public static <T, U extends T> Collection<T> getMappings(Map<U, T> map, T keyOrValue) {
        final Collection<T> other = new ArrayList<>();
        // A null map or a null key gives an empty list, never null.
        if (!isMapNullOrEmpty(map) && keyOrValue != null) {
            // The key lookup wins: if the argument is a key, values are not searched.
            if (map.containsKey(keyOrValue)) {
                // A key with no mapping still adds a null entry to the result.
                other.add(map.get(keyOrValue));
            } else if (map.containsValue(keyOrValue)) {
                // Values can be shared, so every key mapped to the value is gathered, in the map's
                // iteration order.
                for (Map.Entry<U, T> entry : map.entrySet()) {
                    if (Objects.equals(entry.getValue(), keyOrValue)) {
                        other.add(entry.getKey());
                    }
                }
            }
        }
        return other;
    }

    /**
     * Helper method used to get the first mapped key or value.
     * 
     * @param map
     *            the Map containing mappings
     * @param keyOrValue
     *            the key or value to map.
     * @return the mapped value. Null if nothing is found.
     */
    public static <T, U extends T> T getFirstMapping(Map<U, T> map, T keyOrValue) {
        final Collection<T> mappings = getMappings(map, keyOrValue);
        // For a reverse lookup through an unordered map, "first" depends on the map's iteration
        // order.
        return isNullOrEmpty(mappings) ? null : mappings.iterator().next();
    }

    /**
     * Get cast value corresponding to the given key inside the given map.
     * 
     * @param map
     *            the input map
     * @param key
     *            the key to search inside the map
     * @param clazz
     *            the expected key's value class.
     * @return the casted value or null.
     * @throws InvalidParameterException
     *             if one input parameter is null or empty
     */
    public static <T> T getValue(Map<String, Object> map, String key, Class<T> clazz) {
        // checking parameters.
        checkParameters(map, key, clazz);
        // A null value and a missing key both give null.
        Object val = null;
        if ((val = map.get(key)) != null) {
            try {
                // A value of another type also gives null rather than an exception.
                return clazz.cast(val);
            } catch (ClassCastException cCE) {
                LOGGER.debug("CollectionUtils.getValue Cast exception.", cCE);
            }
        }
        return null;
    }

    /**
     * Check if parameters are not empty or not null.
     * 
     * @param map
     *            the map to check
     * @param key
     *            String key to check
     * @param clazz
     *            Class to check
     */
    private static <T> void checkParameters(Map<String, Object> map, String key, Class<T> clazz) {
        // Every check throws InvalidParameterException, not IllegalArgumentException.
        if (map == null) {
            throw new InvalidParameterException("The map can not be null.");
        }
        if (key == null || key.isEmpty()) {
            throw new InvalidParameterException("The key can not be null or empty.");
        }
        if (clazz == null) {
            throw new InvalidParameterException("The clazz can not be null");
        }
    }

    /**
     * Get cast value corresponding to the given key inside the given map,or the given default value in case of failure.
     * 
     * @param map
     *            the input map
     * @param key
     *            the key to search inside the map
     * @param defaultValue
     *            the value returned on failure; its class is the expected key's value class.
     * @return the casted value or the given default value.
     * @throws InvalidParameterException
     *             if the given default value or the key is null or empty
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<String, Object> map, String key, T defaultValue) {
        // A default value is required because its runtime class is the expected type.
        if (defaultValue == null) {
            throw new InvalidParameterException("The default value cannot be null.");
        }
        // The exact runtime class is used, so a subclass default rejects a value of the parent
        // type.
        final Object val = getValue(map, key, (Class<T>) defaultValue.getClass());
        if (val == null) {
            return defaultValue;
        }
        return (T) val;
    }

    /**
     * Returns a HashMap whose content is the same as of the given Dictionary.<br>
     * 
     * @param dictionary
     *            Dictionary to transform as a HashMap
     * @return map containing the given dictionary entries. Null if the dictionary is Null.<br>
     */
    public static <T, U> Map<T, U> toHashMap(Dictionary<T, U> dictionary) {
        // Null gives null here, not an empty map.
        if (dictionary == null) {
            return null;
        }
        // Get the properties first initialize the map.
        final Map<T, U> map = new HashMap<>(dictionary.size());
        // get keys.
        final Enumeration<T> keys = dictionary.keys();
        // A Dictionary holds no null keys or values, so every entry copies across as is.
        while (keys.hasMoreElements()) {
            final T key = keys.nextElement();
            // get inside the map.
            map.put(key, dictionary.get(key));
        }
        return map;
    }
}
