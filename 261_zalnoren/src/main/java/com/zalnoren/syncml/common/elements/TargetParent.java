package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML command.
 * It is used as location for Copy and Move commands when the Target contains a
 * new name.
 */
public final class TargetParent implements Element {
    /**
     * The address URI of the target parent.
     */
    private String locURI;

    /**
     * Creates new <code>TargetParent</code> command.
     * @param locURI the location URI.
     */
    public TargetParent(final String locURI) {
        // Goes through the setter so that the constructor also rejects a null URI.
        this.setLocURI(locURI);
    }

    /**
     * @return the <code>locURI</code> value.
     */
    public String getLocURI() {
        return this.locURI;
    }

    /**
     * Sets the locURI value.
     * @param locURI the new <code>locURI</code> value.
     * @throws java.lang.IllegalArgumentException if <code>locURI</code> is
     * <code>null</code>.
     */
    public void setLocURI(final String locURI) {
        if (locURI == null) {
            throw new IllegalArgumentException("locURI cannot be null");
        }
        this.locURI = locURI;
    }

    StringBuffer printFields(final StringBuffer buf) {
        // The URI can never be null after construction, so this field is always printed.
        if (this.locURI != null) {
            PrintUtils.printField("LocURI", this.locURI, buf);
        }
        return buf;
    }

    public String toString() {
        return PrintUtils.print("TargetParent", this.printFields(new StringBuffer()));
    }
}
