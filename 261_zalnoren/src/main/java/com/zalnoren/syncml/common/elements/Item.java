package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML element: an item of a command, with its target and source locations (see SyncML
 * Representation Protocol).
 */
public final class Item implements Element {
    private final Target target;
    private final Source source;

    /**
     * @param target the target location, or null.
     * @param source the source location, or null.
     */
    public Item(final Target target, final Source source) {
        // Either may be null. With neither set, toString gives "<Item></Item>".
        this.target = target;
        this.source = source;
    }

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The target prints before the source, whatever order they were given in.
        if (target != null) {
            PrintUtils.printField(target, buf);
        }
        if (source != null) {
            PrintUtils.printField(source, buf);
        }
        return PrintUtils.print("Item", buf);
    }
}
