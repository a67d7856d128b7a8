package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML element: the credentials of the originator of a message or command (see SyncML
 * Representation Protocol).
 */
public final class Cred implements Element {

    public String toString() {
        // No fields are held, so this always prints an empty Cred element.
        return PrintUtils.print("Cred", new StringBuffer());
    }
}
