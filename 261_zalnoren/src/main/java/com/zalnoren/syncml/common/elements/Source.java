package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML element: the source location of a message, command or item (see SyncML Representation
 * Protocol).
 */
public final class Source implements Element {
    /** The logical name of the source. Optional. */
    private final String locName;
    /** The URI of the source. Mandatory. */
    private final String locURI;

    /**
     * @param locURI the location URI.
     * @param locName the location name, or null.
     * @throws IllegalArgumentException if locURI is null.
     */
    public Source(final String locURI, final String locName) {
        // Checked here so that toString can always print LocURI.
        if (locURI == null) {
            throw new IllegalArgumentException("locURI cannot be null");
        }
        this.locURI = locURI;
        this.locName = locName;
    }

    public String getLocURI() {
        return locURI;
    }

    public String getLocName() {
        return locName;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // LocName comes before LocURI. Source("./a", null) prints
        // "<Source><LocURI>./a</LocURI></Source>".
        if (locName != null) {
            PrintUtils.printField("LocName", locName, buf);
        }
        PrintUtils.printField("LocURI", locURI, buf);
        return PrintUtils.print("Source", buf);
    }
}
