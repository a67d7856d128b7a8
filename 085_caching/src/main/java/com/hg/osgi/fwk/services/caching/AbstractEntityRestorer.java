package com.hg.osgi.fwk.services.caching;

import com.hg.osgi.fwk.services.caching.constants.CachingConstants;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * Abstract entity restorer defining the basic implementation to get the cached
 * items, restore them and remove them from the cache.
 */
@Component
public abstract class AbstractEntityRestorer implements EntityRestorer {

	/** The caching manager used to retrieve and remove items from the cache. */
	@Reference
	private CachingManager cachingManager;

	/**
	 * Instantiates a new abstract entity restorer.
	 */
	public AbstractEntityRestorer() {
	}

	/**
	 * Instantiates a new abstract entity restorer.
	 *
	 * @param cachingManager the caching manager to get all items to restore and remove
	 *                       to reset the caching manager to an empty state.
	 */
	public AbstractEntityRestorer(final CachingManager cachingManager) {
		this.cachingManager = cachingManager;
	}

	/**
	 * Restores the cached entities of the given type, deletes the ones that did not
	 * exist before going offline and clears them from the cache.
	 *
	 * @param entityConfigurable defines the type of object to restore.
	 */
	protected void restoreEntities(final String entityConfigurable) {
		// Every cached entry of this item type is replayed, so the cache must be read before it is
		// cleared at the end of this method.
		final Collection<Map<String, Object>> cachedEntities = getCachedEntities(entityConfigurable);

		// These ids are read once, before any create or update runs, so entities created by the
		// loop below are not in this list and are never deleted here.
		final List<String> entityIds = getEntityCurrentlyExistingIds();
		for (final Map<String, Object> cachedEntity : cachedEntities) {
			// A cached entry whose id is missing or not in the current list is created rather than
			// updated.
			if (isEntityExistingCurrently(entityIds, cachedEntity)) {
				updateEntity(cachedEntity);
			} else {
				createEntity(cachedEntity);
			}
		}

		// An empty list is returned when no id list was cached, and then every entity in entityIds
		// is deleted.
		final List<String> entityIdsToKeep = getEntityExistingBeforeOfflineModeIds(entityConfigurable);
		//Remove all entities that did not exist before going offline
		for (final String entityId : entityIds) {
			if (!entityIdsToKeep.contains(entityId)) {
				deleteEntity(entityId);
			}
		}
		// The cache is cleared only after all updates, creates and deletes have returned; if one
		// of them throws, the entries stay cached.
		removeCachedEntities(entityConfigurable);
	}

	/**
	 * Test if an entity already exists (can be updated or duplicated).
	 *
	 * @param entityIds    the entity list of Id.
	 * @param cachedEntity the cached entity to test.
	 * @return true if the entity already exist
	 */
	private boolean isEntityExistingCurrently(final List<String> entityIds, final Map<String, Object> cachedEntity) {
		final String uuid = (String) cachedEntity.get(CachingFilteringConstants.CACHING_ID.name());
		// A null or empty id list, or a missing CACHING_ID, always makes the entity count as new.
		return !CollectionUtils.isNullOrEmpty(entityIds) && (uuid != null) && entityIds.contains(uuid);
	}

	/**
	 * Gets the entity currently existing ids.
	 *
	 * @return the entity currently existing ids
	 */
	protected abstract List<String> getEntityCurrentlyExistingIds();

	/**
	 * Restore only updated entities from offline.
	 *
	 * @param entityConfigurable the configurable to use to filter objects.
	 */
	protected void restoreUpdatedEntities(final String entityConfigurable) {
		// Each cached entry is passed to updateEntity whether or not the entity still exists, and
		// nothing is deleted.
		final Collection<Map<String, Object>> cachedEntities = getCachedEntities(entityConfigurable);
		for (final Map<String, Object> cachedEntity : cachedEntities) {
			updateEntity(cachedEntity);
		}
		removeCachedEntities(entityConfigurable);
	}

	/**
	 * Gets all cached entities of the given item type.
	 *
	 * @param configurable the configurale used to filter the cached entities
	 * @return the current cached entities.
	 */
	private Collection<Map<String, Object>> getCachedEntities(final String configurable) {
		final Map<String, Object> entityFilter = new HashMap<>();
		entityFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(), configurable);
		// The filter key uses toString() while isEntityExistingCurrently reads name(); on an enum
		// these return the same string unless toString() is overridden.
		return cachingManager.get(entityFilter);
	}

	/**
	 * Removes the cached entities of the given item type.
	 *
	 * @param configurable the configurable
	 */
	private void removeCachedEntities(final String configurable) {
		final Map<String, Object> entityFilter = new HashMap<>();
		entityFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(), configurable);
		cachingManager.remove(entityFilter);
	}

	/**
	 * Update an already existing entity.
	 *
	 * @param cachedEntity the cached entity to update
	 */
	protected abstract void updateEntity(Map<String, Object> cachedEntity);

	/**
	 * Delete entity.
	 *
	 * @param id the id
	 */
	protected abstract void deleteEntity(String id);

	/**
	 * Creates an entity if it did not exist before the going offline.
	 *
	 * @param cachedEntity the cached entity to be created
	 */
	protected abstract void createEntity(Map<String, Object> cachedEntity);

	/**
	 * Gets the ids of the list of items that existed before the going offline.
	 *
	 * @param configurable the configurable
	 * @return the entity existing before offline mode ids
	 */
	private List<String> getEntityExistingBeforeOfflineModeIds(final String configurable) {
		final Map<String, Object> listFilter = new HashMap<>();
		// The id list is stored under the item type plus "_list", so "Foo" is looked up as
		// "Foo_list", which matches EntityIdList.getConfigurable().
		listFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(),
				configurable + CachingConstants.ENTITY_LIST_SUFFIX);
		final Collection<Map<String, Object>> list = cachingManager.get(listFilter);
		// Only the first matching entry is read, and its value under the plain configurable key
		// must be a String[]; a missing value makes Arrays.asList throw.
		return !CollectionUtils.isNullOrEmpty(list)
				? Arrays.asList((String[]) list.iterator().next().get(configurable))
				: new ArrayList<>();
	}

	/**
	 * Bind caching manager service.
	 *
	 * @param cachingManager the caching manager
	 */
	protected void bindCachingManager(final CachingManager cachingManager) {
		this.cachingManager = cachingManager;
	}

	/**
	 * Unbind caching manager service.
	 *
	 * @param cachingManager the caching manager
	 */
	protected void unbindCachingManager(final CachingManager cachingManager) {
		// The reference is cleared only when the unbound service is the one held, so a newer
		// binding is not lost.
		if (this.cachingManager == cachingManager) {
			this.cachingManager = null;
		}
	}
}
