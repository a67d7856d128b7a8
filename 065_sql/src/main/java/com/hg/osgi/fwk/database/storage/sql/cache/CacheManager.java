package com.hg.osgi.fwk.database.storage.sql.cache;

import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.zalnoren.util.timer.TimerListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for making periodical flush operation on a defined list of storage set.
 * <p>Implements the TimerListener interface </p>
 */
public class CacheManager implements TimerListener {
    Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Keyed by storage set id, so two sets sharing an id cannot both be registered.
     */
    Map<Integer, StorageSet> storageSets = new HashMap<Integer, StorageSet>();

    /**
     * Adds a storage set to the list of StorageSet object which needed to be flushed periodically.
     *
     * @param storageSet to be added.
     */
    public void add(StorageSet storageSet) {
        if (storageSet == null) {
            logger.error("Add method failed as the storage set is null.");
            throw new InvalidParameterException("Add method failed as the storage set is null.");
        }

        synchronized (storageSets) {
            // A set whose id is already registered is ignored, not replaced.
            if (!storageSets.containsKey(storageSet.getId())) {
                storageSets.put(storageSet.getId(), storageSet);
            }
        }
    }

    /**
     * Removes a storage set from the list of StorageSet object which needed to be flushed periodically.
     *
     * @param storageSet to be removed from the cache.
     */
    public void remove(StorageSet storageSet) {
        if (storageSet == null) {
            logger.error("Remove method failed as the storage set is null.");
            throw new InvalidParameterException("Remove method failed as the storage set is null.");
        }

        synchronized (storageSets) {
            storageSets.remove(Integer.valueOf(storageSet.getId()));
        }
    }

    /**
     * Clear the internal list of StorageSet.
     */
    public void clear() {
        synchronized (storageSets) {
            storageSets.clear();
        }
    }

    /**
     * Periodically flush all the defined storage sets.
     *
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    @Override
    public void timer(int timerId) {
        logger.debug("Periodicall flush operation started.");
        // Copies the sets under the lock and flushes outside it, so add and remove are not blocked
        // during database work.
        List<StorageSet> flushList = null;
        synchronized (storageSets) {
            flushList = new ArrayList<StorageSet>(storageSets.values());
        }

        // Execute each contained storageSet flush operation.
        for (StorageSet storageSet : flushList) {
            // One failing set is logged and the remaining sets still get flushed.
            try {
                storageSet.flush();
            } catch (StorageException e) {
                logger.error("Flush operation failed on storage set with id:" + storageSet.getId(), e);

            }
        }
        logger.debug("Periodicall flush operation ended.");

    }

}
