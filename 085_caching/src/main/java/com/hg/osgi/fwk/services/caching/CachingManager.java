package com.hg.osgi.fwk.services.caching;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.Map;

/**
 * Caching manager used to cache entries on the server side.
 */
public interface CachingManager {

	/**
	 * Add an entry to the cache layer.
	 *
	 * @param mappableEntity object to cache.
	 * @return the entry id.
	 * @throws PersistenceException the persistence exception.
	 */
	long add(MappableEntity mappableEntity) throws PersistenceException;

	/**
	 * Remove outdated cache entries.
	 */
	void clean();

	/**
	 * Get all cache entries that match PropertyFilter criteria.
	 *
	 * @param criteria property filter.
	 * @return entities that matched criteria.
	 */
	Collection<Map<String, Object>> get(Map<String, Object> criteria);

	/**
	 * Gets the item with the given id.
	 *
	 * @param id the id
	 * @return the item
	 */
	Map<String, Object> get(long id);

	/**
	 * Check a {@link MappableEntity} has already been cached, false otherwise.
	 *
	 * @param mappableEntity that needs to be check.
	 * @return true if entry has already been cached, false otherwise.
	 */
	boolean isAlreadyCached(MappableEntity mappableEntity);

	/**
	 * Check a {@link MappableEntity} has already been cached, false otherwise.
	 *
	 * @param entityId that needs to be check.
	 * @return true if entry has already been cached, false otherwise.
	 */
	boolean isAlreadyCached(String entityId);

	/**
	 * Get all cache entries that match PropertyFilter criteria then remove them. Can be used to act like a
	 * queue.
	 *
	 * @param criteria property filter.
	 * @return entities that matched criteria.
	 */
	Collection<Map<String, Object>> poll(Map<String, Object> criteria);

	/**
	 * Poll the item with the given id.
	 *
	 * @param id the id
	 * @return the map
	 */
	Map<String, Object> poll(long id);

	/**
	 * Remove all cache entries that match the given criteria.
	 *
	 * @param criteria defines one or all item(s) to be removed.
	 */
	void remove(Map<String, Object> criteria);

	/**
	 * Removes the an item with the given id.
	 *
	 * @param id the id
	 */
	void remove(long id);

	/**
	 * Load entire persisted cache to memory.
	 */
	void loadFromPersistence();

	/**
	 * Deletes the cache from memory and persistence.
	 */
	void removeFromCacheAndPersistence();
}
