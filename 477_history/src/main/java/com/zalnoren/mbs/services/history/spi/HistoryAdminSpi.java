package com.zalnoren.mbs.services.history.spi;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.history.HistoryEntry;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.HistoryQuery;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Administration Service Provider Interface for the History Service. This interface gives the capability of counting,
 * retrieving, adding and removing history data entries.
 */
@ConsumerType
public interface HistoryAdminSpi {

    /**
     * Counts the history entries matching the given <code>query</code>.
     *
     * @param query
     *            the history query describing the requested history entries count.
     * @return total of the requested history entries.
     * @throws HistoryException
     *             if counting history entries fail.
     */
    int countEntries(HistoryQuery query) throws HistoryException;

    /**
     * Retrieves all history entries that match the passed history <code>query</code>.
     *
     * @param <T>
     *            the actual function item object type of the requested history entries.
     * @param query
     *            the history query describing the requested history entries.
     * @return matching history entries.
     * @throws HistoryException
     *             if retrieving the entries fail.
     */
    <T> List<HistoryEntry<T>> getEntries(HistoryQuery query) throws HistoryException;

    /**
     * Adds a history entry with the given <code>value</code>, <code>timestamp</code>, <code>namespace</code> and
     * <code>tokens</code>.
     *
     * @param value
     *            the value of the newly added history entry if any.
     * @param timestamp
     *            timestamp of the newly added history entry.
     * @param namespace
     *            namespace of the newly added history entry.
     * @param tokens
     *            the context tokens of the newly added history entry.
     * @return the id of the newly added history entry.
     * @throws HistoryException
     *             if registering the entry fail.
     */
    long addEntry(FunctionalItemObject<?> value, long timestamp, String namespace, Map<String, String> tokens)
            throws HistoryException;

    /**
     * Removes all history entries that match the given <code>query</code>.
     *
     * @param query
     *            the history query describing the requested history entries to be removed.
     * @throws HistoryException
     *             if removing entries fail.
     */
    void removeEntries(HistoryQuery query) throws HistoryException;
}
