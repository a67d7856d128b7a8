/*
 * Keeps an in-memory cache of entities keyed by insertion id, optionally mirrored in the
 * persistence service under the "Caching" configurable. add stores an entity unless one with the
 * same node name is already cached. get reads entries through ResourceFilterCachedMappableEntity
 * or by id, while poll and remove also delete them from memory and persistence. A timer listener
 * registered at activation calls timer to drop expired entries. Most methods that touch the map
 * are synchronized on the instance, so timer pruning and client calls do not interleave;
 * getCachedEntities hands out the map itself.
 */
package com.hg.osgi.fwk.services.caching.impl;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachedMappableEntity;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.services.caching.filtering.ResourceFilterCachedMappableEntity;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(label = "Caching Manager Service", metatype = true, immediate = true)
@Service(CachingManager.class)
@Properties({
        // Declared defaults are 10000 items, a prune interval of 600000, and persistence on. There
        // is no cache.duration property here, so it keeps the constructor value unless the
        // configuration supplies one.
        @Property(name = "cache.maxitems", label = "cache.maxitems", description = "Maximum number of items to hold in cache", intValue = 10000),
        @Property(name = "prune.old.items.frequence", label = "prune.old.items.frequence", description = "Time between each removal of outdated items", intValue = 10 * 60 * 1000),
        @Property(name = "use.persistence", label = "use.persistence", description = "True if the cache should be persisted, false otherwise", boolValue = true) })
public class CachingManagerImpl implements CachingManager, TimerListener {

    @Reference
    PersistenceService persistenceService;

    @Reference
    Timer timerService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    // A LinkedHashMap iterates in insertion order, so filtering, pruning and getAgedEntity
    // tie-breaking all see entries in the order they were added.
    private Map<Long, CachedMappableEntity> cachedEntities;

    private int cacheDuration;
    private boolean usePersistence;
    private int maxItemsInCache;
    private int pruneFrequence;

    private static final ResourceFilterCachedMappableEntity RESOURCEFILTER = new ResourceFilterCachedMappableEntity();

    // These defaults match the declared properties. The exception is cacheDuration, 60 * 60 =
    // 3600, which has no declared property.
    public CachingManagerImpl() {
        super();
        cachedEntities = new LinkedHashMap<Long, CachedMappableEntity>();
        cacheDuration = 60 * 60;
        usePersistence = true;
        maxItemsInCache = 10000;
        pruneFrequence = 10 * 60 * 1000;

    }

    @Activate
    @Modified
    protected void activate(ComponentContext ctxt, Map<String, Object> map) {
        // The listener is registered before this call's properties are read, so it uses the
        // interval held beforehand: the constructor's 600000 on first activation.
        timerService.addNotifyListener(this, 1, 1, pruneFrequence, 0);
        loadConfigurationProperties(map);
    }

    // Missing keys keep their current values. Present values must be Integer or Boolean, or the
    // casts throw ClassCastException.
    protected void loadConfigurationProperties(Map<String, Object> map) {
        if (map == null) {
            return;
        }

        if (map.get("prune.old.items.frequence") != null) {
            this.pruneFrequence = (Integer) map.get("prune.old.items.frequence");
        }

        if (map.get("cache.duration") != null) {
            this.cacheDuration = (Integer) map.get("cache.duration");
        }

        if (map.get("use.persistence") != null) {
            this.usePersistence = (Boolean) map.get("use.persistence");
        }

        if (map.get("cache.maxitems") != null) {
            this.maxItemsInCache = (Integer) map.get("cache.maxitems");
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctxt) {
        // Only memory is cleared; persisted entries remain for a later loadFromPersistence.
        cachedEntities.clear();
        timerService.removeListener(this, 0);
    }

    @Override
    public synchronized void loadFromPersistence() {
        // Persisted entries are keyed by the string form of their insertion id. A key that is not
        // numeric makes Long.valueOf throw NumberFormatException, and an existing entry with the
        // same id is overwritten.
        Map<String, Map<String, Object>> allEntities = persistenceService.getAllEntities("Caching");
        for (Map.Entry<String, Map<String, Object>> entry : allEntities.entrySet()) {

            Long id = Long.valueOf(entry.getKey());
            CachedMappableEntity value = new CachedMappableEntity(id, entry.getValue());

            cachedEntities.put(id, value);

        }
    }

    public synchronized long add(MappableEntity entityToCache) throws PersistenceException {
        if (entityToCache == null) {
            final String errorMsg = "Tried to add an item to the cache, but the item is null.";
            logger.error(errorMsg);
            throw new PersistenceException(errorMsg);
        }

        // Adds are refused only once size exceeds the limit: with 10000, an add at size 10000
        // still succeeds.
        if (cachedEntities.size() > maxItemsInCache) {
            final String errorMsg = "Tried to add an item to the cache, but the cache is full.";
            logger.warn(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        // Entities are matched by node name. When a match exists, its insertion id is returned and
        // the cached entity is not replaced.
        CachedMappableEntity cachedEntity = getCachedEntity(entityToCache.getNodeName());

        if (cachedEntity == null) {
            CachedMappableEntity entity = new CachedMappableEntity(entityToCache);
            if (usePersistence()) {
                // A persistence failure is only logged, and the entity is still cached in memory.
                try {
                    persistenceService.addOrUpdateEntity(entity);
                } catch (PersistenceException e) {
                    logger.error("Error adding a new entity: {0}", entity, e);
                }
            }
            cachedEntities.put(entity.getInsertionId(), entity);
            return entity.getInsertionId();
        }

        return cachedEntity.getInsertionId();
    }

    @Override
    public synchronized void removeFromCacheAndPersistence() {
        // Deletes the whole "Caching" configurable, then empties the map.
        cleanPersistence();
        cachedEntities.clear();
    }

    // Unlike removeFromCacheAndPersistence, this deletes each cached id one at a time. A failed
    // delete is logged and the loop continues, and memory is cleared either way.
    public synchronized void clean() {
        if (usePersistence()) {
            for (Long cachedId : cachedEntities.keySet()) {
                try {
                    persistenceService.deleteEntity(cachedId.toString(), "Caching");
                } catch (PersistenceException e) {
                    logger.error("Could not delete the follwing entity from cache: {0}", cachedEntities.get(cachedId), e);
                }
            }

        }
        cachedEntities.clear();
    }

    // Returns matching entries and leaves them in the cache; poll returns them and removes them.
    public Collection<Map<String, Object>> get(Map<String, Object> filter) {
        return getMappableEntities(filter, false);
    }

    public Collection<Map<String, Object>> poll(Map<String, Object> filter) {
        return getMappableEntities(filter, true);
    }

    private synchronized Collection<Map<String, Object>> getMappableEntities(Map<String, Object> filter, boolean remove) {
        // With a null filter, this is the map's own values view.
        Collection<CachedMappableEntity> filteredCachedEntities = RESOURCEFILTER.filter(this.cachedEntities.values(), filter);
        List<Map<String, Object>> mappableEntities = new ArrayList<Map<String, Object>>();

        // iterate over a copy, the filtered collection may be a live view of the cache
        for (CachedMappableEntity entity : new ArrayList<CachedMappableEntity>(filteredCachedEntities)) {
            Map<String, Object> entityMap = entity.getMappableEntityMap();
            mappableEntities.add(entityMap);
            // Each entity's map is collected before the entity is removed from memory and then
            // from persistence.
            if (remove) {
                cachedEntities.remove(entity.getInsertionId());
                removeEntityFromPersistence(entity);
            }
        }

        return mappableEntities;
    }

    public boolean isAlreadyCached(MappableEntity entity) {
        // A null entity counts as cached, so callers treat it as nothing to add.
        if (entity == null) {
            return true;
        }

        return isAlreadyCached(entity.getNodeName());
    }

    public synchronized boolean isAlreadyCached(String nodeName) {
        if (nodeName == null) {
            return true;
        }

        return getCachedEntity(nodeName) != null;
    }

    // Linear scan comparing nodeName with each entity id. Callers must already hold the instance
    // lock and pass a non-null name.
    private CachedMappableEntity getCachedEntity(String nodeName) {
        CachedMappableEntity cachedEntity;
        for (Iterator<CachedMappableEntity> it = cachedEntities.values().iterator(); it.hasNext();) {
            cachedEntity = it.next();
            if (nodeName.equals(cachedEntity.getEntityId())) {
                return cachedEntity;
            }
        }
        return null;
    }

    public void remove(Map<String, Object> filter) {
        // The polled entries are discarded; only the removal matters here.
        poll(filter);
    }

    private void removeEntityFromPersistence(CachedMappableEntity entity) {
        if (usePersistence()) {
            try {
                persistenceService.deleteEntity(entity.getNodeName(), entity.getConfigurable());
            } catch (PersistenceException e) {
                logger.error("Could not remove the entity {0}", entity, e);
            }
        }
    }

    public synchronized Map<String, Object> get(long id) {
        // Returns null for an unknown id.
        return (this.cachedEntities.get(id) != null) ? this.cachedEntities.get(id).getMappableEntityMap() : null;
    }

    public synchronized Map<String, Object> poll(long id) {
        // Removes the entry from memory, then from persistence, and returns its map, or null if
        // the id is unknown.
        CachedMappableEntity entity = this.cachedEntities.get(id);
        if (entity != null) {
            this.cachedEntities.remove(id);
            removeEntityFromPersistence(entity);
        }
        return (entity != null && entity.getMappableEntityMap() != null) ? entity.getMappableEntityMap() : null;
    }

    public void remove(long id) {
        poll(id);
    }

    private boolean usePersistence() {
        // Persistence is used only when the service is bound and use.persistence is true.
        return persistenceService != null && usePersistence;
    }

    // The event number is ignored. Entries with a null expiration date are never pruned.
    public synchronized void timer(int event) {

        for (Iterator<CachedMappableEntity> it = cachedEntities.values().iterator(); it.hasNext();) {
            CachedMappableEntity cachedEntity = it.next();
            DateTime pruneDate = cachedEntity.getExpirationDate();
            if (pruneDate != null && pruneDate.isBeforeNow()) {
                // remove through the iterator to keep the iteration valid
                it.remove();
                removeEntityFromPersistence(cachedEntity);
            }

        }
    }

    public Map<Long, CachedMappableEntity> getCachedEntities() {
        return this.cachedEntities;
    }

    public int getCacheDuration() {
        return cacheDuration;
    }

    public boolean isUsePersistence() {
        return usePersistence;
    }

    public int getMaxItemsInCache() {
        return maxItemsInCache;
    }

    public int getPruneFrequence() {
        return pruneFrequence;
    }

    // Unlike removeEntityFromPersistence, this does not consult use.persistence; it always asks
    // the service to delete the configurable.
    public void cleanPersistence() {
        try {
            persistenceService.deleteConfigurable("Caching");
        } catch (PersistenceException e) {
            logger.error("Error when trying to remove all caching items", e);
        }
    }

    protected void bindPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    protected void unbindPersistenceService(PersistenceService service) {
        // The field is cleared only if the departing service is the one currently bound, keeping a
        // newer binding intact.
        if (this.persistenceService == service) {
            this.persistenceService = null;
        }
    }

    protected void bindTimerService(Timer timerService) {
        this.timerService = timerService;
    }

    protected void unbindTimerService(Timer timer) {
        // The same identity check as for the persistence service keeps a newer timer binding.
        if (this.timerService == timer) {
            this.timerService = null;
        }
    }

}
