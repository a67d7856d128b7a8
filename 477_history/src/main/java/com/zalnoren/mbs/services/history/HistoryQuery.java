package com.zalnoren.mbs.services.history;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * {@link HistoryQuery} represents a query for filtering different input sources.<br>
 * By calling {@code get} methods, we can find out the query parameters.<br>
 *
 * To sort values, both results and properties, we need to use {@link Order}.<br>
 */
@Version("1.0.0")
public final class HistoryQuery {

    /**
     * Defines the wildcard character for namespace filter.
     */
    public static final char WILDCARD = '*';

    /**
     * Defines the pattern of a valid namespace filter.
     */
    static final String NAMESPACE_FILTER = "\\" + WILDCARD
        + "|[a-zA-Z0-9_.-]+(\\/[a-zA-Z0-9_.-]+)*(\\/\\" +WILDCARD+"|\\"+WILDCARD+")?";

    /**
     * Sort keys for query results. A list of them is applied in order, so the first element is the
     * primary key and later ones break ties.
     */
    public enum Order {
        ID_ASC, ID_DESC, TIMESTAMP_ASC, TIMESTAMP_DESC, NAMESPACE_ASC, NAMESPACE_DESC;
    }

    private long startId;
    private long endId;
    private long startTime;
    private long endTime;
    private int limit;
    private String namespaceFilter;
    private String tokensFilter;
    private boolean hideMetadata;
    private List<Order> orderBy;

    /**
     * Creates a {@link HistoryQuery} that selects all entries.
     */
    public HistoryQuery() {
        // The defaults span the whole long and int ranges, so the no-argument query selects every
        // entry. Because these bounds are inclusive, no real id or timestamp can fall outside
        // them.
        this.startId = Long.MIN_VALUE;
        this.endId = Long.MAX_VALUE;
        this.startTime = Long.MIN_VALUE;
        this.endTime = Long.MAX_VALUE;
        // Integer.MAX_VALUE stands for "no limit" while still passing the rule that a limit must
        // be at least 1.
        this.limit = Integer.MAX_VALUE;
        // An empty list means no sort keys, so a caller can read the order without checking for
        // null.
        this.orderBy = Collections.emptyList();
    }

    /**
     * Creates a {@link HistoryQuery} object with the given parameters.
     * @param startId the optional first entry identifier (inclusive) to be selected by the query.
     * @param endId the optional last entry identifier (inclusive) to be selected by the query.
     * @param startTime the optional first timestamp (inclusive) to be selected by the query.
     * @param endTime the optional last timestamp (inclusive) to be selected by the query.
     * @param limit the positive maximum number of selected entries.
     * @param namespaceFilter the optional namespace filter.
     * @param tokensFilter the optional tokens LDAP filter.
     * @param hideMetadata is the metadata should be hidden (not set in the query result).
     * @param orderBy the optional sorted column names. The values are sorted by the default order.
     * @throws IllegalArgumentException if limit is less then 1, the lower time or identifier is greater than the upper one or cannot parse the tokens filter.
     */
    @Constructor({
        "startId",
        "endId",
        "startTime",
        "endTime",
        "limit",
        "namespaceFilter",
        "tokensFilter",
        "hideMetadata",
        "orderBy"})
    public HistoryQuery(long startId, long endId, long startTime, long endTime, int limit,
                        String namespaceFilter, String tokensFilter, boolean hideMetadata,
                        List<Order> orderBy) {
        // All checks run before any field is assigned, so a bad argument throws before the ranges,
        // times or order list are stored. setLimit and setFilter do store their own value, but
        // only after their check passes.
        checkIdsRange(startId, endId);
        checkTimeRange(startTime, endTime);
        setLimit(limit);
        setFilter(tokensFilter);

        this.startId = startId;
        this.endId = endId;
        this.startTime = startTime;
        this.endTime = endTime;
        // The namespace filter is stored without checking it against NAMESPACE_FILTER. Only the
        // getter carries the pattern.
        this.namespaceFilter = namespaceFilter;
        this.hideMetadata = hideMetadata;
        // A null list becomes an empty list. A non-null list is kept as given, not copied, so the
        // caller can still change it afterwards.
        this.orderBy = checkOrderList(orderBy);
    }

    /**
     * Sets the entry identifier for the first entry to select (inclusive).
     * @param startId the entry identifier for the first entry to select (inclusive).
     * @return the instance of this {@link HistoryQuery}.
     * @throws IllegalArgumentException if the start id is greater than the end id.
     */
    public HistoryQuery startId(long startId) {
        // The check compares against the current end id. When raising both bounds, set endId
        // first. For example, going from [0,10] to [20,30] fails if startId(20) is called before
        // endId(30).
        checkIdsRange(startId, this.endId);
        this.startId = startId;
        return this;
    }

    /**
     * Returns the selection first entry unique identifier, inclusive.
     * @return the selection first entry unique identifier, inclusive.
     */
    @Description("The selection first entry unique identifier, inclusive.")
    public long getStartId() {
        return startId;
    }

    /**
     * Sets the entry identifier for the last entry to select (inclusive).
     * @param endId the entry identifier for the last entry to select (inclusive).
     * @return the instance of this {@link HistoryQuery}
     * @throws IllegalArgumentException if the start id is greater than the end id.
     */
    public HistoryQuery endId(long endId){
        // The check compares against the current start id. When lowering both bounds, set startId
        // first.
        checkIdsRange(startId, endId);
        this.endId = endId;
        return this;
    }

    /**
     * Returns the selection last entry unique identifier, inclusive.
     * @return the selection last entry unique identifier, inclusive.
     */
    @Description("The selection last entry unique identifier, inclusive.")
    public long getEndId() {
        return endId;
    }

    /**
     * Sets the start time.
     * @param startTime the start time.
     * @return the instance of this {@link HistoryQuery}
     * @throws IllegalArgumentException if the start time is greater than the end time.
     */
    public HistoryQuery startTime(long startTime) {
        // The range is inclusive, so startTime equal to endTime is allowed and selects a single
        // timestamp.
        checkTimeRange(startTime, this.endTime);
        this.startTime = startTime;
        return this;
    }

    /**
     * Returns the selection start time, inclusive.
     * @return the selection start time, inclusive.
     */
    @Description("The selection start time, inclusive.")
    public long getStartTime() {
        return startTime;
    }

    /**
     * Sets the end time.
     * @param endTime the end time.
     * @return the instance of this {@link HistoryQuery}
     * @throws IllegalArgumentException if the start time is greater than the end time.
     */
    public HistoryQuery endTime(long endTime)
    {
        checkTimeRange(startTime, endTime);
        this.endTime = endTime;
        return this;
    }

    /**
     * Returns the selection end time, inclusive.
     * @return the selection end time, inclusive.
     */
    @Description("The selection end time, inclusive.")
    public long getEndTime() {
        return endTime;
    }

    /**
     * Sets the limit.
     * @param limit the maximum number of selected entries.
     * @return the instance of this {@link HistoryQuery}.
     * @throws IllegalArgumentException if limit is less then 1.
     */
    public HistoryQuery limit(int limit) {
        setLimit(limit);
        return this;
    }

    /**
     * Returns the selection limit.
     * @return the selection limit.
     */
    @Numeric(min = "1")
    @Description("The selection limit.")
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the namespace filter.
     * @param namespaceFilter the namespace filter.
     * @return the instance of this {@link HistoryQuery}.
     */
    public HistoryQuery namespaceFilter(String namespaceFilter) {
        this.namespaceFilter = namespaceFilter;
        return this;
    }

    /**
     * Returns the namespace filter.
     * @return the namespace filter.
     */
    @Regex(HistoryQuery.NAMESPACE_FILTER)
    @Description("The namespace filter.")
    public String getNamespaceFilter() {
        return namespaceFilter;
    }

    /**
     * Sets the tokens LDAP filter.
     * @param tokensFilter the tokens LDAP filter.
     * @return the instance of this {@link HistoryQuery}
     * @throws IllegalArgumentException if cannot parse the tokens filter.
     */
    public HistoryQuery tokensFilter(String tokensFilter) {
        setFilter(tokensFilter);
        return this;
    }

    /**
     * Returns the selection tokens LDAP filter.
     * @return the selection tokens LDAP filter.
     */
    @Description("The selection tokens LDAP filter.")
    public String getTokensFilter() {
        return tokensFilter;
    }

    /**
     * Sets the hide metadata flag.
     * @param hideMetadata hide metadata flag.
     * @return the instance of this {@link HistoryQuery}
     */
    public HistoryQuery hideMetadata(boolean hideMetadata)
    {
        this.hideMetadata = hideMetadata;
        return this;
    }

    /**
     * Returns the hide metadata flag.
     * @return the hide metadata flag.
     */
    @Getter("hideMetadata")
    @Description("The hide metadata flag.")
    public boolean isHideMetadata() {
        return hideMetadata;
    }

    /**
     * Sorts the selected entries by the primary, secondary, etc. keys. If it's missed, no sort keys are set.
     * @param orderBy sorting all entries by the primary, secondary, etc. keys.
     * @return the instance of this {@link HistoryQuery}
     * @throws IllegalArgumentException if any of the keys is <code>null</code>.
     */
    public HistoryQuery orderBy(Order... orderBy) {
        // An empty or null varargs array clears the sort keys. The stored list is read-only and
        // rests on the caller's array, so later writes to that array are still seen through it.
        this.orderBy = asList(orderBy);
        return this;
    }

    /**
     * Returns the sort schema as a primary, secondary, etc. sort keys.
     * @return the sort schema as a primary, secondary, etc. sort keys.
     */
    @Description("The sort schema as a primary, secondary, etc. sort keys.")
    public List<Order> getOrderBy() {
        return orderBy;
    }

    
    private static void checkIdsRange(long startId, long endId) {
        if (startId > endId) {
            throw new IllegalArgumentException("The start identifier is greater than the end identifier");
        }
    }

    
    private static void checkTimeRange(long startTime, long endTime) {
        if (startTime > endTime) {
            throw new IllegalArgumentException("The start time is greater than the end time");
        }
    }

    
    /**
     * Zero and negative values are rejected. A limit of 1 is the smallest accepted.
     */
    private void setLimit(int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("The limit should be a positive number");
        }
        this.limit = limit;
    }

    
    private void setFilter(final String tokensFilter) {
        try {
            // A null filter is allowed and is stored as null. Only a non-null string has its
            // syntax checked.
            if (tokensFilter != null) {
                // validates the LDAP syntax only
                FrameworkUtil.createFilter(tokensFilter);
            }
            // The filter is assigned only after parsing succeeds, so a bad filter leaves the
            // previous value unchanged.
            this.tokensFilter = tokensFilter;
        } catch (InvalidSyntaxException e) {
            // The checked InvalidSyntaxException is wrapped in an unchecked
            // IllegalArgumentException so the fluent setters need no throws clause. The cause is
            // kept on the new exception.
            throw new IllegalArgumentException("Invalid tokens filter '" + tokensFilter + '\'', e);
        }
    }

    
    private static List<Order> checkOrderList(final List<Order> orderBy) {
        if (null == orderBy) {
            return Collections.emptyList();
        }
        // Every element is checked, so one null anywhere rejects the whole list. An empty list
        // passes unchanged.
        for (Order order : orderBy) {
            checkOrder(order);
        }
        return orderBy;
    }

    
    private static List<Order> asList(Order... orderBy) {
        if (null == orderBy || 0 == orderBy.length) {
            return Collections.emptyList();
        }
        for (int i = 0; i < orderBy.length; ++i) {
            checkOrder(orderBy[i]);
        }
        // The result is read-only through this list, so callers of getOrderBy cannot add or remove
        // keys.
        return Collections.unmodifiableList(Arrays.asList(orderBy));
    }

    
    private static void checkOrder(Order order) {
        // A null key is rejected here rather than left in the list to fail later during sorting.
        if (null == order) {
            throw new IllegalArgumentException("Cannot sort by a missing (null) order");
        }
    }
}
