package com.zalnoren.mbs.services.history;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@link HistoryAdmin} manages time series data from different sources.
 * <br> The input data (events) are described by {@link HistoryEntry} and contain mandatory timestamp, namespace, value and optional user defined tokens.
 * The {@code timestamp} defines when the event occurs. The {@code namespace} categorizes the different input sources.
 * The {@code tokens} allow adding additional information to the input.
 * {@link HistoryQuery} is used to select entries.
 */
@Item
@Name("History Admin")
@Version("1.0.0")
@Description("Manages time series data from different sources.")
@ProviderType
public interface HistoryAdmin extends FunctionalItem{

    /**
     * Defines the well known functional item unique identifier.
     */
    String HISTORY_ADMIN_UID = "history:admin";

    /**
     * Defines the metadata name of database management operation for adding a new entry.
     */
    String ADD_ENTRY = "addEntry";

    /**
     * Defines the metadata name of database management operation for removing entries.
     */
    String REMOVE_ENTRIES = "removeEntries";

    /**
     * {@link OperationEventProperty} for entry id (uses {@link #ADD_ENTRY} operation).
     * <table border="1">
     * <tr><td colspan='2'><b>Supported properties</b></td></tr>
     * <tr><td>{@link #ENTRY_ID}</td><td>Specifies the mandatory id of the created entry.</td></tr>
     * <tr><td>{@link #ENTRY_VALUE}</td><td>Specifies the mandatory value of the created entry.</td></tr>
     * <tr><td>{@link #ENTRY_TIMESTAMP}</td><td>Specifies the mandatory timestamp of the created entry.</td></tr>
     * <tr><td>{@link #ENTRY_NAMESPACE}</td><td>Specifies the mandatory namespace of the created entry.</td></tr>
     * <tr><td>{@link #ENTRY_TOKENS}</td><td>Specifies the optional tokens of the created entry.</td></tr>
     * </table>
     */
    @OperationEventProperty(value=ADD_ENTRY, type=Long.class)
    String ENTRY_ID = "entry.id";

    /**
     * {@link OperationEventProperty} for entry value (uses {@link #ADD_ENTRY} operation).
     * <b>The content of this property is the same as what is specified by {@link #ENTRY_ID} property.</b>
     */
    @OperationEventProperty(value=ADD_ENTRY, type=FunctionalItemObject.class)
    String ENTRY_VALUE = "entry.value";

    /**
     * {@link OperationEventProperty} for entry timestamp (uses {@link #ADD_ENTRY} operation).
     * <b>The content of this property is the same as what is specified by {@link #ENTRY_ID} property.</b>
     */
    @OperationEventProperty(value=ADD_ENTRY, type=Long.class)
    String ENTRY_TIMESTAMP = "entry.timestamp";

    /**
     * {@link OperationEventProperty} for entry namespace (uses {@link #ADD_ENTRY} operation).
     * <b>The content of this property is the same as what is specified by {@link #ENTRY_ID} property.</b>
     */
    @OperationEventProperty(value=ADD_ENTRY)
    String ENTRY_NAMESPACE = "entry.namespace";

    /**
     * {@link OperationEventProperty} for entry tokens (uses {@link #ADD_ENTRY} operation).
     * <b>The content of this property is the same as what is specified by {@link #ENTRY_ID} property.</b>
     */
    @OperationEventProperty(value=ADD_ENTRY, type={Map.class, String.class})
    String ENTRY_TOKENS = "entry.tokens";

    /**
     * {@link OperationEventProperty} for query start id (uses {@link #REMOVE_ENTRIES} operation).
     * <table border="1">
     * <tr><td colspan='2'><b>Supported properties</b></td></tr>
     * <tr><td>{@link #QUERY_START_ID}</td><td>Specifies the optional query's start id (default is <code>null</code>).</td></tr>
     * <tr><td>{@link #QUERY_END_ID}</td><td>Specifies the optional query's end id (default is <code>null</code>).</td></tr>
     * <tr><td>{@link #QUERY_START_TIME}</td><td>Specifies the optional query's start timestamp (default is <code>null</code>).</td></tr>
     * <tr><td>{@link #QUERY_END_TIME}</td><td>Specifies the optional query's end timestamp (default is <code>null</code>).</td></tr>
     * <tr><td>{@link #QUERY_LIMIT}</td><td>Specifies the optional query's limit (default is <code>null</code>).</td></tr>
     * <tr><td>{@link #QUERY_NAMESPACE_FILTER}</td><td>Specifies the optional query's namespace filter.</td></tr>
     * <tr><td>{@link #QUERY_TOKENS_FILTER}</td><td>Specifies the optional query's tokens filter.</td></tr>
     * <tr><td>{@link #QUERY_ORDER_BY}</td><td>Specifies the optional query's order in which items should be sorted.</td></tr>
     * </table>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES, type=Long.class)
    String QUERY_START_ID = "query.startId";

    /**
     * {@link OperationEventProperty} for query end id (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES, type=Long.class)
    String QUERY_END_ID = "query.endId";

    /**
     * {@link OperationEventProperty} for query start time (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES, type=Long.class)
    String QUERY_START_TIME = "query.startTime";

    /**
     * {@link OperationEventProperty} for query end time (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES, type=Long.class)
    String QUERY_END_TIME = "query.endTime";

    /**
     * {@link OperationEventProperty} for query limit (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES, type=Integer.class)
    String QUERY_LIMIT = "query.limit";

    /**
     * {@link OperationEventProperty} for query namespace filter (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES)
    String QUERY_NAMESPACE_FILTER = "query.namespaceFilter";

    /**
     * {@link OperationEventProperty} for query tokens filter (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES)
    String QUERY_TOKENS_FILTER = "query.tokensFilter";

    /**
     * {@link OperationEventProperty} for query order (uses {@link #REMOVE_ENTRIES} operation).
     * <b>The content of this property is the same as what is specified by {@link #QUERY_START_ID} property.</b>
     */
    @OperationEventProperty(value=REMOVE_ENTRIES, type={List.class, String.class})
    String QUERY_ORDER_BY = "query.orderBy";

    /**
     * Returns the count of the entries selected by the query.
     * @param query the optional selection query. If it's missed, all entries are selected.
     * @return the count of the entries selected by the query.
     * @throws HistoryException in case of any error.
     */
    @Operation
    @Description("Returns the count of the entries selected by the query.")
    int countEntries(@Description("Optional selection query. If it's missed, all entries are selected.") HistoryQuery query) throws HistoryException;

    /**
     * Returns the entries selected by the query.
     * @param query the optional selection query. If it's missed, all entries are selected.
     * @return the entries selected by the query.
     * @throws HistoryException in case of any error.
     */
    @Operation
    @Description("Returns the entries selected by the query.")
    <T> List<HistoryEntry<T>> getEntries(@Description("Optional selection query. If it's missed, all entries are selected.") HistoryQuery query) throws HistoryException;

    /**
     * Adds a new entry with the given parameters and returns the entry unique identifier.
     * @param value the mandatory entry value.
     * @param timestamp the mandatory entry timestamp.
     * @param namespace the mandatory entry namespace.
     * @param tokens the optional entry tokens.
     * @return the entry unique identifier.
     * @throws HistoryException in case of any error.
     */
    @Operation
    @OperationEvent
    @Description("Adds a new entry with the given parameters and returns the entry unique identifier.")
    long addEntry(@Description("Entry mandatory value.") FunctionalItemObject<?> value,
                      @Description("Entry mandatory timestamp.") long timestamp,
                      @Description("Entry mandatory namespace.")
                      @Regex("[a-zA-Z0-9_.-]+(\\/[a-zA-Z0-9_.-]+)*") String namespace,
                      @Description("Entry optional tokens.") Map<String, String> tokens) throws HistoryException;

    /**
     * Removes the entries selected by the query.
     * @param query the optional selection query. If it's missed, all entries are removed.
     * @throws HistoryException in case of any error.
     */
    @Operation
    @OperationEvent
    @Description("Removes the entries selected by the query.")
    void removeEntries(@Description("Optional selection query. If it's missed, all entries are removed.") HistoryQuery query) throws HistoryException;

}
