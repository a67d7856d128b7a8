package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML element: limits a command to a defined set of items of its target (see SyncML
 * Representation Protocol).
 */
public final class Filter implements Element {

    public String toString() {
        // No fields are held, so this always prints an empty Filter element.
        return PrintUtils.print("Filter", new StringBuffer());
    }
}
