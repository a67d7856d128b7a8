/*
 * Event kinds: changes to the watch list, and files added, modified or removed.
 */
package com.hg.osgi.fwk.file.services.watchservice;

public enum WatchServiceEvents {
    WATCH_ADDED,
    WATCH_REMOVED,

    WATCH_ALL_REMOVED,

    FILE_ADDED,
    FILE_MODIFIED,
    FILE_REMOVED;
}
