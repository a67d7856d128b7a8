package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

import java.util.Vector;

/**
 * SyncML command.
 * Represents a list of sync types supported by this SyncML client.
 * (see SyncML Representation Protocol for more details.).
 */
public final class SyncCap implements Element {
    /**
     * Integers representing the supported sync types.
     */
    private final Vector syncTypes = new Vector();

    /**
     * Creates a new <code>SyncCap</code> command.
     * @param syncTypes the supported sync types.
     * @throws IllegalArgumentException if the parameters are invalid.
     */
    public SyncCap(final Integer[] syncTypes) {
        // At least one sync type is required, so a SyncCap never holds an empty list.
        if ((syncTypes == null) || (syncTypes.length == 0)) {
            throw new IllegalArgumentException(
                    "syncTypes cannot be null or empty");
        }
        // The Vector is new and already empty at this point, so this call has no effect.
        this.syncTypes.removeAllElements();
        final int size = syncTypes.length;
        // insert the sync types
        for (int i = 0; i < size; i++) {
            // Elements are not checked, so a null Integer in the array is stored as it is.
            this.syncTypes.add(syncTypes[i]);
        }
    }

    /**
     * @return the <code>syncTypes</code> value.
     */
    public Vector getSyncTypes() {
        // Returns the live Vector; changes made by the caller change this capability.
        return syncTypes;
    }

    StringBuffer printFields(final StringBuffer buf) {
        PrintUtils.printItems("SyncTypes", this.syncTypes, buf);
        return buf;
    }

    public String toString() {
        return PrintUtils.print("SyncCap", this.printFields(new StringBuffer()));
    }
}
