/*
 * Declares operations to add, drop, clear and list watched folder paths, each named by a path
 * string.
 */
package com.hg.osgi.fwk.file.services.watchservice;

import java.util.Set;

public interface WatchService {

    boolean addWatch(String folderPath);

    boolean dropWatch(String folderPath);

    void dropAllWatches();

    Set<String> getWatchList();
}
