package com.welvera.txa100.easy.configuration.impl;

import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.AbstractConfiguration;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.services.caching.EntityIdList;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration which caches its entities before they are modified when the request processing
 * mode is batch.
 *
 * @param <T> the type of the configured entities
 */
public abstract class AbstractConfigurationWithCaching<T extends MappableEntity>
		extends AbstractConfiguration<T> {

	private Logger logger = LoggerFactory.getLogger(getClass());

	protected CachingManager cachingManager;

	protected RequestProcessingMode requestProcessingMode;

	/**
	 * Ids of the entities of this configurable that must be copied to the cache before their first
	 * change in batch mode.
	 */
	private EntityIdList<T> entityToCacheIds;

	public AbstractConfigurationWithCaching(final PersistenceService configTreePersistenceService,
			final CachingManager cachingManager,
			final RequestProcessingMode requestProcessingMode) {
		super();
		this.configTreePersistenceService = configTreePersistenceService;
		this.cachingManager = cachingManager;
		this.requestProcessingMode = requestProcessingMode;
		// Runs from the constructor, so a subclass's getConfigurable must not depend on its own
		// fields, which are not yet assigned at this point.
		this.loadCachedEntityIds();
	}

	/**
	 * set the cached entity ids list from the values persisted in the persistence service
	 */
	public final void loadCachedEntityIds() {
		// The list object is replaced rather than cleared, so the filter in loadEntityIdList reads
		// the configurable of the fresh list.
		this.entityToCacheIds = new EntityIdList<T>(this.getConfigurable());
		this.entityToCacheIds.getEntityIdList().addAll(this.loadEntityIdList());
	}

	/**
	 *
	 * @return the list of the entity ids which must be downloaded in the first time
	 */
	private Collection<String> loadEntityIdList() {
		final Map<String, Object> filter = new HashMap<String, Object>();
		filter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(),
				this.entityToCacheIds.getConfigurable());
		final Collection<Map<String, Object>> entities = this.cachingManager.get(filter);
		if (!CollectionUtils.isNullOrEmpty(entities)) {
			// Only the first matching cached item is read; its value under the configurable name
			// is expected to be a String array.
			final String[] ids = (String[]) entities.iterator().next().get(this.getConfigurable());
			if (ids != null) {
				return Arrays.asList(ids);
			}
		}
		// Returned when nothing is cached yet, so the id list starts empty rather than null.
		return new ArrayList<String>();
	}

	@Override
	public void update(final T entity) throws ConfigurationException {
		if (entity != null) {
			// The cache step must run before the superclass writes, or the pre-change state read
			// from persistence would already be the new one.
			this.cache(entity.getConfigurable(), entity.getNodeName());
			super.update(entity);
		}
	}

	@Override
	public void updateNode(final String configurableName, final String[] path,
			final String nodeName, final Map<String, Object> data) throws ConfigurationException {
		// Only the first path element is used as the entity id; a null path caches nothing,
		// because a null id is never in the id list.
		this.cache(configurableName, path == null ? null : path[0]);
		super.updateNode(configurableName, path, nodeName, data);
	}

	/**
	 * cache the persisted entity if it has to be cached before being modified
	 *
	 * @param configurableName
	 * @param id
	 */
	protected synchronized void cache(final String configurableName, final String id) {
		// The check and the caching run under this object's lock, so two concurrent updates of one
		// entity cannot both cache it.
		if (this.hasToBeCached(id)) {
			try {
				// Reads the entity as it is persisted now, that is, before the modification that
				// follows in the caller.
				Map<String, Map<String, Object>> entity = this.configTreePersistenceService.getEntity(
						configurableName, id);
				if (!CollectionUtils.isMapNullOrEmpty(entity)) {
					// Only the first entry of the returned map is cached.
					this.cacheEntity(entity.entrySet().iterator().next());
				}
			}
			catch (final PersistenceException e) {
				this.logger.error(
						"impossible to get configurabe {0} and node {1} in persistence",
						new String[] { configurableName, id }, e);
			}
		}
	}

	/**
	 *
	 * @return true if the id of the element has to be cached
	 */
	private boolean hasToBeCached(final String id) {
		// Caching happens only in batch mode, only for ids listed at download time, and only once
		// per id while the caching manager holds it.
		return RequestProcessingMode.BATCH.equals(this.requestProcessingMode)
				&& this.entityToCacheIds.getEntityIdList().contains(id)
				&& !this.cachingManager.isAlreadyCached(id);
	}

	/**
	 * cache the entity corresponding to the entityMapEntry
	 *
	 * @param entityMapEntry
	 * @throws PersistenceException
	 */
	protected abstract void cacheEntity(Map.Entry<String, Map<String, Object>> entityMapEntry)
			throws PersistenceException;

	@Override
	public void updateProperty(final String configurableName, final Long id, final String propertyKey,
			final Object value) throws ConfigurationException {
		// A null id becomes the string "null", which is not expected to be in the id list, so
		// nothing is cached for it.
		this.cache(configurableName, String.valueOf(id));
		super.updateProperty(configurableName, id, propertyKey, value);
	}

	@Override
	public void remove(final T entity) throws ConfigurationException {
		// Removing a whole entity does not cache it first, unlike remove by configurable and node
		// name.
		if (entity != null) {
			super.remove(entity);
		}
	}

	@Override
	public void remove(final String configurable, final String nodeName) throws ConfigurationException {
		this.cache(configurable, nodeName);
		super.remove(configurable, nodeName);
	}

	public void doHandleEvent(final Event event) {
		// nothing to do here;
	}

	/**
	 * clean/initialize the caching depending on the new request processing mode
	 *
	 * @param newMode
	 */
	public void handleDownloadUpdatedEvent(final RequestProcessingMode newMode) {
		if (newMode != null) {
			// The same batch mode again means a new download: stale cached entities are dropped
			// and the id list is rebuilt from the new configuration.
			if (this.requestProcessingMode.equals(newMode)) {
				if (RequestProcessingMode.BATCH.equals(newMode)) {
					this.logger.debug("download in batch mode, cache the new configuration");
					this.removeEntitiesFromCache();
					this.cacheIdsOfEntityToBeCached();
				}
			}
			else {
				// The mode is assigned only after cacheIds, which does not read it.
				this.cacheIds(newMode);
				this.requestProcessingMode = newMode;
			}
		}
	}

	/**
	 * build or clear the list of ids to cache depending on the given mode
	 *
	 * @param newMode
	 */
	public void cacheIds(final RequestProcessingMode newMode) {
		if (RequestProcessingMode.BATCH.equals(newMode)) {
			this.cacheIdsOfEntityToBeCached();
		}
		else if (RequestProcessingMode.DIRECT.equals(newMode)) {
			this.clearEntityIdList();
		}
		else {
			// Any mode other than BATCH or DIRECT leaves the id list unchanged.
			this.logger.error("request processing mode {} not implemented", newMode);
		}
	}

	/**
	 * clean the cache of the current entity
	 */
	private void removeEntitiesFromCache() {
		final Map<String, Object> entityFilter = new HashMap<String, Object>();
		entityFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(), this.getConfigurable());
		this.cachingManager.remove(entityFilter);
	}

	public List<T> getAll() {
		if (RequestProcessingMode.DIRECT.equals(this.requestProcessingMode)) {
			// In direct mode the id list is rebuilt on every read, so it matches the entities that
			// exist at that moment.
			this.cacheIdsOfEntityToBeCached();
		}
		return this.getAllEntities();
	}

	/**
	 *
	 * @return all the entities persisted for the concrete type configuration
	 */
	protected abstract List<T> getAllEntities();

	/**
	 * create the list of entity ids to cache and put it in the caching manager
	 */
	private void cacheIdsOfEntityToBeCached() {
		// The old list is removed both from the caching manager and from memory before the new one
		// is built, so ids of deleted entities do not remain.
		this.clearEntityIdList();
		final List<T> allExistingEntities = this.getAllEntities();
		if (!CollectionUtils.isNullOrEmpty(allExistingEntities)) {
			for (final T entity : allExistingEntities) {
				this.entityToCacheIds.getEntityIdList().add(entity.getNodeName());
			}
			// The id list is stored in the caching manager only when at least one entity exists;
			// otherwise the cleared state stays.
			try {
				this.cachingManager.add(this.entityToCacheIds);
			}
			catch (final PersistenceException e) {
				this.logger.error("unable to persist {}", this.entityToCacheIds.getNodeName(), e);
			}
		}
	}

	/**
	 * remove the cached id list of the current entity and reset it
	 */
	private void clearEntityIdList() {
		final Map<String, Object> entityFilter = new HashMap<String, Object>();
		entityFilter.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(),
				this.entityToCacheIds.getConfigurable());
		this.cachingManager.remove(entityFilter);
		// A fresh list replaces the old one; the removal above used the configurable of the old
		// list as its filter.
		this.entityToCacheIds = new EntityIdList<T>(this.getConfigurable());
	}

	/**
	 *
	 * @return the name of the current entity
	 */
	protected abstract String getConfigurable();

	@Override
	public void add(final T entity) throws ConfigurationException {
		if (entity != null) {
			// Caches the current persisted state under the new entity's node name, if that id is
			// listed.
			this.cache(entity.getConfigurable(), entity.getNodeName());
			super.add(entity);
		}
	}
}
