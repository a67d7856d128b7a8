package com.zalnoren.mbs.services.fim.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.TypeElement;

/**
 * Metadata cache for metadata.
 * <p>
 * Could not be used in server code, when it is accessed by multiple threads.
 * 
 * 
 */
final class MetadataCache {

    /**
     * Verified java types.
     */
    private final Set<String> bcache;

    /**
     * Parsed item metadata.
     */
    private final Map<String, ItemContainer> icache;

    /**
     * Constructor.
     */
    public MetadataCache() {
        // Load factor 1 lets both collections hold 20 entries before resizing.
        this.bcache = new HashSet<String>(20, 1f);
        this.icache = new HashMap<String, ItemContainer>(20, 1f);
    }

    /**
     * Checks if the type has been checked for metadata.
     * 
     * @param clazz
     *            the type
     * @return true if the type has been checked for metadata
     */
    public boolean isVerified(TypeElement clazz) {
        // Keys are qualified names, so two TypeElement instances for the same class share one
        // entry.
        String className = clazz.getQualifiedName().toString();
        return this.bcache.contains(className);
    }

    /**
     * Sets the type has been checked for metadata.
     * 
     * @param clazz
     *            the type
     */
    public void setVerified(TypeElement clazz) {
        String className = clazz.getQualifiedName().toString();
        // Marking a type verified is separate from caching its metadata; a type may be verified
        // with no ItemContainer stored.
        this.bcache.add(className);
    }

    /**
     * Returns the item metadata for the type.
     * 
     * @param clazz
     *            the type
     * @return the item metadata
     */
    public ItemContainer getItemMetadata(TypeElement clazz) {
        String className = clazz.getQualifiedName().toString();
        return this.icache.get(className);
    }

    /**
     * Puts the metadata for the type to the cache.
     * 
     * @param clazz
     *            the type
     * @param md
     *            the metadata
     */
    public void putItemMetadata(TypeElement clazz, ItemContainer md) {
        // Null metadata is ignored, so an existing entry is never cleared by this method and a
        // lookup keeps returning null for unseen types.
        if (md == null) {
            return;
        }

        String className = clazz.getQualifiedName().toString();
        // A second put for the same class replaces the earlier metadata.
        this.icache.put(className, md);
    }

}
