/*
 * Mutable holder of a persistence id, string properties and a data stream, filled through setters.
 */
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * Plain {@link IPersistable}: data and properties to store, or a row read back from the store.
 */
public class PersistenceObject implements IPersistable {

    /**
     * Stays -1 until setPersitenceId is called.
     */
    private long persistenceId = -1;
    private Map<String, String> properties;
    private InputStream data;

    @Override
    public long getPersitenceId() {
        return persistenceId;
    }

    public void setPersitenceId(long persistenceId) {
        this.persistenceId = persistenceId;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public InputStream getData() {
        return data;
    }

    /**
     * Keeps the stream itself, so every holder of this object reads from the same stream and
     * reading it consumes it.
     */
    public void setData(InputStream data) {
        this.data = data;
    }
}
