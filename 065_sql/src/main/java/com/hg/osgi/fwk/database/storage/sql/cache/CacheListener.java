package com.hg.osgi.fwk.database.storage.sql.cache;

import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.util.List;

/**
 * Callback used by CacheQueue to persist cached items; returning false keeps the items in the
 * cache.
 */
public interface CacheListener {

    /**
     * Flush operation
     *
     * @param storageItems the items to be flushed.
     * @return true when flush is done other wise return false
     */
    public boolean flush(List<StorageItem> storageItems);
}
