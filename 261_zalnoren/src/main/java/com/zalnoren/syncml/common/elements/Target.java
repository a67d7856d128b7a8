package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML command.
 * (see SyncML Representation Protocol for more details.).
 * Used as location for a command.
 * The address URI shall refer uniquely to a target device in the universe.
 */
public final class Target implements Element {
    /**
     * The logical name associated with a target device.
     * Optional.
     */
    private final String locName;
    /**
     * A unique identifier in the URI syntax allowed by SyncML.
     * Mandatory.
     */
    private String locURI;
    /**
     * Optional element which can be used for limiting the scope for a
     * particular command to a defined set of items.
     */
    private final Filter filter;

    /**
     * Creates a new <code>Target</code> command.
     * @param locURI the location URI.
     */
    public Target(final String locURI) {
        this(locURI, null);
    }

    /**
     * Creates a new <code>Target</code> command.
     * @param locURI the location URI.
     * @param locName the location name.
     */
    public Target(final String locURI, final String locName) {
        this(locURI, locName, null);
    }

    /**
     * Creates a new <code>Target</code> command.
     * @param locURI the location URI.
     * @param locName the location name.
     * @param filter the filter that limits the command to a defined set of
     *         items.
     * @throws IllegalArgumentException if the parameter is invalid.
     */
    public Target(
            final String locURI,
            final String locName,
            final Filter filter) {
        // Filter and name are stored before setLocURI, which may throw, so a null URI rejects the
        // whole Target.
        this.filter = filter;
        this.locName = locName;
        this.setLocURI(locURI);
    }

    /**
     * @return the <code>filter</code> value.
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * @return the <code>locName</code> value.
     */
    public String getLocName() {
        return locName;
    }

    /**
     * @return the <code>locURI</code> value.
     */
    public String getLocURI() {
        return locURI;
    }

    /**
     * Sets the <code>locURI</code> value.
     * @param locURI the new <code>locURI</code> value.
     * @throws java.lang.IllegalArgumentException if <code>locURI</code> is
     *         <code>null</code>.
     */
    public void setLocURI(final String locURI) {
        if (locURI == null) {
            throw new IllegalArgumentException("locURI cannot be null");
        }
        this.locURI = locURI;
    }

    /**
     * The print order is Filter, LocName, LocURI, and every field that is null is skipped.
     */
    StringBuffer printFields(final StringBuffer buf) {
        // print the fields
        if (this.filter != null) {
            PrintUtils.printField(this.filter, buf);
        }
        if (this.locName != null) {
            PrintUtils.printField("LocName", this.locName, buf);
        }
        // The setter rejects null, so this check always passes once the object is built.
        if (this.locURI != null) {
            PrintUtils.printField("LocURI", this.locURI, buf);
        }
        return buf;
    }

    public String toString() {
        return PrintUtils.print("Target", this.printFields(new StringBuffer()));
    }
}
