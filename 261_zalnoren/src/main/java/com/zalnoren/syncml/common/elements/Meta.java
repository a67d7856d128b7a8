package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML element: the meta information of a message, command or item (see SyncML
 * Representation Protocol).
 */
public final class Meta implements Element {

    public String toString() {
        // No fields are held, so this always prints "<Meta></Meta>".
        return PrintUtils.print("Meta", new StringBuffer());
    }
}
