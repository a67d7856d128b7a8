package com.zalnoren.syncml.common.elements;

import java.util.Arrays;
import java.util.Vector;

/**
 * A SyncML command that carries items (Alert, Add, Delete, Replace, Get, ...).
 */
public abstract class ItemizedCommand extends AbstractCommand {
    private final Vector items = new Vector();

    public ItemizedCommand(String commandId, Item[] items) {
        super(commandId);
        // A null array gives a command with no items.
        if (items != null) {
            this.items.addAll(Arrays.asList(items));
        }
    }

    /** @return the items of the command */
    public Vector getItems() {
        // The live vector is returned; changes made through it are printed too.
        return items;
    }

    StringBuffer printFields(StringBuffer buf) {
        super.printFields(buf);
        for (int i = 0; i < items.size(); i++) {
            // Items print after the base fields, in order.
            buf.append(items.elementAt(i));
        }
        return buf;
    }
}
