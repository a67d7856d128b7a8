package com.hg.osgi.fwk.database.storage.sql.cache;

import com.hg.osgi.fwk.database.storage.items.StorageItem;

import org.joda.time.DateTime;

/**
 * Items are ordered by the time this wrapper was created, not by the item's own dates.
 */
public class CachedStorageItem implements Comparable {
    /**
     * Set once at construction; setStorageItem does not change it, so an update keeps the original
     * position.
     */
    private DateTime creationDate = DateTime.now();
    private CacheOperation operation;
    private StorageItem storageItem;

    /**
     * @param operation   the operation (insert, update or delete).
     * @param storageItem the storage item
     */
    public CachedStorageItem(CacheOperation operation, StorageItem storageItem) {
        this.operation = operation;
        this.storageItem = storageItem;
    }

    /**
     * Returns the creationDate of the CachedStorageItem.
     *
     * @return the creationDate of the CachedStorageItem.
     */
    public DateTime getCreationDate() {
        return creationDate;
    }

    /**
     * Returns the operation name.
     *
     * @return the operation name.
     */
    public CacheOperation getOperation() {
        return operation;
    }

    /**
     * Sets the operation name.
     *
     * @param operation the operation to be defined in the cached storage item.
     */
    public void setOperation(CacheOperation operation) {
        this.operation = operation;
    }

    /**
     * Returns the stored storage item.
     *
     * @return the stored storage item.
     */
    public StorageItem getStorageItem() {
        return storageItem;
    }

    /**
     * Sets the stored storage item in the cache.
     *
     * @param storageItem the storage item.
     */
    public void setStorageItem(StorageItem storageItem) {
        this.storageItem = storageItem;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than a CachedStorageItem throws instead of returning an
        // order.
        if (!(o instanceof CachedStorageItem)) {
            throw new ClassCastException("A CachedStorageItem object expected.");
        }
        return this.creationDate.compareTo(((CachedStorageItem) o).creationDate);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Identity equality, so two wrappers with the same item are not equal even though
        // compareTo may return 0.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
