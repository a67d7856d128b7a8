package com.hg.osgi.fwk.database.storage.sql.cache;

import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a cache on a specified data type manipulated by an instance of AbstractStorageSet.
 *
 */
public class CacheQueue {
    Logger logger = LoggerFactory.getLogger(getClass());
    // Max number of items inside the cache.
    private int maxNumberOfItems;
    // The listener which attends to flush a list of specified objects.
    private CacheListener cacheListener;

    // The cache is implemented as a Map of items to be keep into DataBase.
    // The items are referenced using a their creation Id which is unique and
    // the Map can be used as the first index criteria and it retrieve the CachedStorageItem object
    // which contains the operation and the StorageItem object
    private Map<Long, CachedStorageItem> cache = new HashMap<Long, CachedStorageItem>();

    /**
     * Defaults to holding 100 items before a flush is triggered.
     */
    public CacheQueue() {
        this(100);
    }

    public CacheQueue(int maxNumberOfItems) {
        this(maxNumberOfItems, null);
    }

    /**
     * With a null listener, flush does nothing and the cache keeps growing past its limit.
     */
    public CacheQueue(int maxNumberOfItems, CacheListener cacheListener) {
        this.maxNumberOfItems = maxNumberOfItems;
        this.cacheListener = cacheListener;
    }

    /**
     * Returns the max number of items inside the cache.
     *
     * @return the max number of items inside the cache.
     */
    public int getMaxNumberOfItems() {
        return maxNumberOfItems;
    }

    /**
     * Sets the max number of items inside the cache.
     *
     * @param maxNumberOfItems the max number of items.
     */
    public void setMaxNumberOfItems(int maxNumberOfItems) {
        this.maxNumberOfItems = maxNumberOfItems;
    }

    /**
     * Returns all the cached data
     *
     * @return the cache.
     */
    public Map<Long, CachedStorageItem> getCache() {
        return cache;
    }

    /**
     * Adds the specified storage item to the cache queue.
     * <p>Only one operation can be add at all time. So if an object is added for delete operation the first operation is removed from cache</p>
     * <p>When the queue is full flush all the cached data</p>
     *
     * @param operation   the operation to cache.
     * @param storageItem to be added.
     * @return true if the sotrageItem is added to the cache queue. else return false.
     */
    public boolean add(CacheOperation operation, StorageItem storageItem) {
        if (storageItem == null || storageItem.getId() == null) {
            logger.error("The item to cache is null, or its id is null.");
            throw new InvalidParameterException("The item to cache is null, or its id is null.");
        }
        logger.debug("Add a new item to cache: operation: {0}, storageItem.getId(): {1}.", operation, storageItem.getId());
        boolean res = false;
        // The size check and flush run under the same lock as the change, so no other add can slip
        // in between.
        synchronized (cache) {
            res = realizeCacheOperation(operation, storageItem);
            if (res) {
                // Flushes only once the size exceeds the limit, so with a limit of 100 the flush
                // happens on the 101st item.
                if (cache.size() > maxNumberOfItems) {
                    flush();
                }
            }
        }
        return res;
    }

    /**
     * Flushes the cache itemps.
     */
    public void flush() {
        logger.debug("Flush all the data of the queue.");
        synchronized (cache) {
            if (cacheListener != null) {
                // The cache is cleared only after a successful flush; on failure everything stays
                // for the next attempt.
                if (cacheListener.flush(getAllItems())) {
                    clear();
                } else {
                    logger.error("An error occured while trying to flush data, keep-it into cache.");
                }
            }
        }
    }

    /**
     * Realizes the specified operation in the cache map. Only one operation can be added for an item at all time.
     * <p>Case of Insert: when the storage item is not already inside the cache, the item is added to the cache map.</p>
     * <p>Case of Update: when the storage item is already inside the cache, the cached entry gets the new storage item.</p>
     * <p>Case of Delete: when the storage item is already inside the cache, it is removed from the cache map.</p>
     *
     * @param operation   the operation to realize.
     * @param storageItem the storage item
     * @return true if the cache was changed, else false.
     */
    private boolean realizeCacheOperation(CacheOperation operation, StorageItem storageItem) {
        logger.debug("Add to cache: operation:{0}, item: {1}.", operation, storageItem);
        boolean res = false;
        // Only an item first added by INSERT can be in the cache, so UPDATE and DELETE act only on
        // items not yet flushed.
        CachedStorageItem cachedItem = cache.get(storageItem.getId());

        switch (operation) {
        case INSERT:
            if (cachedItem == null) {
                logger.debug("No item was found, add the INSERT operation to the cache.");
                cache.put(storageItem.getId(), new CachedStorageItem(operation, storageItem));
                res = true;
            } else {
                logger.error("The item is already part of the cache. It is not possible to add it twice.");
            }
            break;
        case UPDATE:
            if (cachedItem != null) {
                // Replaces the stored item but keeps the INSERT operation, so the pending insert
                // writes the newest value.
                logger.debug("An item was found, update the INSERT operation into the cache.");
                cachedItem.setStorageItem(storageItem);
                cache.put(storageItem.getId(), cachedItem);
                res = true;

            }
            break;
        case DELETE:
            // Deleting a not-yet-flushed insert just drops it, so the database never sees the
            // item.
            if (cachedItem != null) {
                logger.debug("An item was found, remove the INSERT operation from the cache.");
                cache.remove(storageItem.getId());
                res = true;
            }
            break;
        default:
            logger.debug("The operation is unknown nothing to do.");
            break;
        }
        return res;
    }

    /**
     * Clears all the cache items.
     */
    public void clear() {
        logger.debug("Clear all cache items.");
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Returns the cached items list which corresponds to the filter.
     * The filter contains a name which identifies the filter to apply to the cache and the associated value of this filter.
     * <p>Three filter type are used:</p>
     * <p><ul>
     * <li>ById :<br> used to retrieve an cached item using its ID. The value associated to this type of filter is the Long Id of the item.</li>
     * <li>AfterBeginDate: the DateTime before which items are excluded.</li>
     * <li>BeforeBeginDate: the DateTime after which items are excluded.</li>
     * </ul></p>
     * @param filter Filter to be applied to the cache.
     * @return the cached items list.
     */
    public List<StorageItem> get(Map<String, Object> filter) {
        List<StorageItem> res = new ArrayList<StorageItem>();

        if (filter == null || filter.isEmpty()) {
            res = getAllItems();
        } else {
            // ById takes precedence; date keys are ignored when it is present.
            if (filter.containsKey("ById")) {
                // Get the item by its id.
                Long itemId = (Long) filter.get("ById");
                StorageItem itemById = getItemById(itemId);
                if (itemById != null) {
                    // The returned list is fixed-size.
                    res = Arrays.asList(itemById);
                }
            } else if (filter.containsKey("AfterBeginDate") || filter.containsKey("BeforeBeginDate")) {
                // Get all the items are created between the BeginDate and end Date.
                // Note: The value of the items not taking into consideration.
                DateTime beginDate = (DateTime) filter.get("AfterBeginDate");
                DateTime endDate = (DateTime) filter.get("BeforeBeginDate");
                if (beginDate != null || endDate != null) {
                    res = getItemsByDate(beginDate, endDate);
                }
            }
        }

        return res;

    }

    /**
     * Retrieves all the item present in the Cache.
     *
     * @return items the list of cached items.
     */
    public List<StorageItem> getAllItems() {
        List<StorageItem> items = new ArrayList<StorageItem>();
        // Locked here so the iteration does not race with concurrent changes.
        synchronized (cache) {
            Iterator<CachedStorageItem> cachedItems = cache.values().iterator();
            while (cachedItems.hasNext()) {
                items.add(cachedItems.next().getStorageItem());
            }
        }
        return items;
    }

    /**
     * Returns the item specified by its id.
     *
     * @param itemId The id of the Item.
     * @return the storage item specified by the itemId.
     */
    public StorageItem getItemById(Long itemId) {
        if (itemId == null) {
            logger.error("Error during getItemById operation the itemId is null.");
            throw new InvalidParameterException("Error during getItemById operation the itemId is null.");
        }
        StorageItem item = null;
        CachedStorageItem cachedItem = null;
        if ((cachedItem = cache.get(itemId)) != null) {
            item = cachedItem.getStorageItem();
        }
        return item;
    }

    /**
     * Retrieved all items located between the beginDate and the endDate values.
     * If the beginDate is not defined, return all the items created before the endDate.
     * If the endDate is not defined, return all the items created after the beginDate.
     *
     * @param beginDate The min date of the period.
     * @param endDate   The max date of the period.
     * @return the storage items created between the specified dates.
     */
    public List<StorageItem> getItemsByDate(DateTime beginDate, DateTime endDate) {
        List<StorageItem> items = new ArrayList<StorageItem>();

        // Non can be defined both.
        if (beginDate == null && endDate == null) {
            logger.error("The getItemsByDate failed as the input parameters are null");
            throw new InvalidParameterException("The getItemsByDate failed as the input parameters are null");
        }

        // Parcours les items du cache et identifie les items qui sont inseres
        // dans l'interval passe en param.
        synchronized (cache) {
            Iterator<CachedStorageItem> cachedItems = cache.values().iterator();
            while (cachedItems.hasNext()) {
                StorageItem sItem = cachedItems.next().getStorageItem();
                // Both bounds are inclusive: an item dated exactly at beginDate or endDate is kept.
                if ((beginDate == null
                        || !sItem.getBeginDate().isBefore(beginDate))
                        && (endDate == null
                        || !sItem.getBeginDate().isAfter(endDate))) {
                    items.add(sItem);
                }
            }
        }
        return items;
    }

    /**
     * Removes all item which corresponds to the specifed filter value.
     *
     * @param filter the filter selecting the items to remove.
     */
    public void remove(Map<String, Object> filter) {
        logger.debug("Remove items using filter: {0}.", filter);

        // A null filter clears the cache, then get(null) returns the now empty list, so nothing
        // more is removed.
        if (filter == null) {
            clear();
        }

        List<StorageItem> filteredItems = get(filter);
        synchronized (cache) {
            for (StorageItem item : filteredItems) {
                cache.remove(item.getId());
            }
        }
    }
}
