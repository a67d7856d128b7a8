/*
 * Keeps the child commands of a container command in a Vector filled from the constructor's array,
 * and prints each child's string form after the inherited fields.
 */
package com.zalnoren.syncml.common.elements;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A SyncML command that holds other commands (Atomic, Sequence, Sync).
 */
public abstract class ContainerCommand extends AbstractCommand {
    private final Vector commands = new Vector();

    public ContainerCommand(String commandId, boolean noResp, Meta meta, AbstractCommand[] commands) {
        super(commandId, noResp, meta);
        // A null array leaves the container empty.
        if (commands != null) {
            this.commands.addAll(Arrays.asList(commands));
        }
    }

    /** @return the commands held */
    public List getCommands() {
        // This returns the Vector itself, so changes a caller makes alter what this command holds
        // and prints.
        return commands;
    }

    StringBuffer printFields(StringBuffer buf) {
        super.printFields(buf);
        for (int i = 0; i < commands.size(); i++) {
            buf.append(commands.elementAt(i));
        }
        return buf;
    }
}
