/*
 * The kinds of pending change a cached storage item can carry.
 */
package com.hg.osgi.fwk.database.storage.sql.cache;

public enum CacheOperation {
    INSERT,
    UPDATE,
    DELETE
}
