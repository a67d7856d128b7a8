package com.zalnoren.mbs.services.history.spi;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.history.HistoryEntry;

import java.util.Collections;
import java.util.Map;

/**
 * A static low-level immutable implementation of a history entry.
 * <p>
 * Note: This class is declared final with no setters and with all data described in final fields.
 * <p>
 * Note: This class does not include business logic.
 *
 * @param <T>
 *            the actual function item object type of the history entry.
 */
public final class HistoryEntrySpi<T> implements HistoryEntry<T> {

    private final long id;

    private final FunctionalItemObject<T> value;

    private final long timestamp;

    private final String namespace;

    /**
     * Null only when built by the three-argument constructor; the five-argument one stores an
     * empty map instead.
     */
    private final Map<String, String> tokens;

    /**
     * Creates an object representing a history entry with the given unique <code>id</code>, <code>value</code> and with
     * a <code>timestamp</code>. Namespace and tokens are left <code>null</code>.
     *
     * @param id
     *            the unique id of the created history entry.
     * @param value
     *            the value of the created history entry. Could be <code>null</code>.
     * @param timestamp
     *            the timestamp of the created history entry.
     */
    public HistoryEntrySpi(final long id, final FunctionalItemObject<T> value,
            final long timestamp) {
        // Namespace and tokens stay null here, so readers of this entry must handle null for both.
        this.id = id;
        this.value = value;
        this.timestamp = timestamp;
        this.namespace = null;
        this.tokens = null;
    }

    /**
     * Creates an object representing a history entry with the given unique <code>id</code>, <code>value</code> with
     * a <code>timestamp</code>, <code>namespace</code> and specific context <code>tokens</code>.
     *
     * @param id
     *            the unique id of the created history entry.
     * @param value
     *            the value of the created history entry. Could be <code>null</code>.
     * @param timestamp
     *            the timestamp of the created history entry.
     * @param namespace
     *            the actual namespace of the created history entry. Could be <code>null</code>.
     * @param tokens
     *            the actual context tokens of the created history entry. A <code>null</code> value is replaced by an
     *            empty map.
     */
    public HistoryEntrySpi(final long id, final FunctionalItemObject<T> value,
            final long timestamp, final String namespace, final Map<String, String> tokens) {
        this.id = id;
        this.value = value;
        this.timestamp = timestamp;
        this.namespace = namespace;
        // The given map is stored as passed, so later changes made by the caller show through
        // getTokens.
        this.tokens = null == tokens ? Collections.<String, String>emptyMap() : tokens;
    }

    /** Implements the SPI getter. */
    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Implements the SPI getter. Could deliver <code>null</code>.
     */
    @Override
    public FunctionalItemObject<T> getValue() {
        return value;
    }

    /**
     * Implements the SPI getter.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Implements the SPI getter. Could deliver <code>null</code>.
     */
    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * Implements the SPI getter. Could deliver <code>null</code> or an empty <code>Map</code>.
     */
    @Override
    public Map<String, String> getTokens() {
        // Null when built by the three-argument constructor, otherwise never null but possibly
        // empty.
        return tokens;
    }

}
