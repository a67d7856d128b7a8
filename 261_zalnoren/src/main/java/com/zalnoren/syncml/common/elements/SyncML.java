package com.zalnoren.syncml.common.elements;

import java.util.Dictionary;

/**
 * Main package for all Representation Protocol commands of SyncML. It also
 * contains delivery transport information.
 * (see SyncML Representation Protocol for more details.).
 */
public final class SyncML implements Element {
    /**
     * The SyncML command header.
     */
    private final SyncHdr header;
    /**
     * The SyncML command body.
     */
    private final SyncBody body;
    /**
     * Transport attributes of the underlying transport.
     */
    private Dictionary transportAttr;

    /**
     * Creates a <code>SyncML</code> command.
     * @param hdr the <code>SyncHdr</code> command header.
     * @param bdy the <code>SyncBody</code> command body.
     * @throws IllegalArgumentException if the parameters are invalid.
     */
    public SyncML(final SyncHdr hdr, final SyncBody bdy) {
        // Header and body must both be present, and isLastMessage, equals and hashCode dereference
        // them without checks.
        if (hdr == null) {
            throw new IllegalArgumentException("header cannot be null");
        }
        if (bdy == null) {
            throw new IllegalArgumentException("body cannot be null");
        }
        this.header = hdr;
        this.body = bdy;
    }

    /**
     * @return the transport attributes as Dictionary.
     */
    public Dictionary getTransportAttributes() {
        return this.transportAttr;
    }

    /**
     * Sets the transport attributes of the underlying transport.
     * @param attrs the transport attributes as Dictionary.
     */
    public void setTransportAttributes(final Dictionary attrs) {
        // The attributes may be null; they are not part of equals or hashCode.
        this.transportAttr = attrs;
    }

    /**
     * @return the <code>header</code> value.
     */
    public SyncHdr getSyncHdr() {
        return header;
    }

    /**
     * @return the <code>body</code> value.
     */
    public SyncBody getSyncBody() {
        return body;
    }

    /**
     * Checks whether this is the last message.
     * @return true if is last message, otherwise false.
     */
    public boolean isLastMessage() {
        return this.body.isFinalMsg();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        if (object instanceof SyncML) {
            SyncML that = (SyncML) object;
            // Equality depends on SyncBody.equals, which is the Object identity version because
            // SyncBody does not override it.
            return (this.header.equals(that.getSyncHdr())
                    && this.body.equals(that.getSyncBody()));
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Gives 31 * (31 + h) + b; for example, h = 1 and b = 2 give 31 * 32 + 2 = 994.
        int hash = 31 + this.header.hashCode();
        return 31 * hash + this.body.hashCode();
    }
}
