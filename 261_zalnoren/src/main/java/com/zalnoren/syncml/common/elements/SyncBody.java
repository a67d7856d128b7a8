package com.zalnoren.syncml.common.elements;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SyncML command.
 * A SyncBody object contains the list of commands to be processed as well as a
 * Final flag indicating the last message of a series of messages making up a
 * package. (see SyncML Representation Protocol for more details.).
 * The commands are represented by
 * {@link com.zalnoren.syncml.common.elements.AbstractCommand} interface.
 */
public final class SyncBody implements Element {
    /**
     * SyncML commands.
     */
    private final Vector commands = new Vector();
    /**
     * Flag that indicates whether the sending or receiving SyncML engine is
     * sending the "final" message of a message package from its side. True if
     * it is.
     */
    private boolean finalMsg = false;

    /**
     * Creates a new <code>SyncBody</code> command.
     * @param cmds the commands.
     * @param finalMsg the final msg flag.
     */
    public SyncBody(final AbstractCommand[] cmds,
            final boolean finalMsg) {
        // A null or empty array leaves the commands Vector empty here, because setCommands returns
        // without touching it.
        setCommands(cmds);
        this.finalMsg = finalMsg;
    }

    /**
     * @return the <code>commands</code> value.
     */
    public Vector getCommands() {
        // Returns the live Vector, so callers that add to it skip the type checks made in
        // addAllCommands.
        return commands;
    }

    /**
     * Adds multiple commands to this <code>SyncBody</code> commands.
     * Every element in the passed <i>cmds</i> vector must be a
     * non-<code>null</code> instance of Alert, Add, Atomic, Copy, Delete,
     * Exec, Get, Map, Move, Put, Replace, Results, Search, Sequence, Status or
     * Sync. A <code>null</code> vector is ignored.
     * @param cmds the set of commands.
     * @throws java.lang.IllegalArgumentException when <code>cmds</code>
     *         contains <code>null</code> elements or contains elements that are
     *         not instances of Alert, Add, Atomic, Copy, Delete, Exec, Get, Map,
     *         Move, Put, Replace, Results, Search, Sequence, Status or Sync.
     * @see AbstractCommand
     */
    public void addAllCommands(final Vector cmds) {
        if (cmds == null) {
            return;
        }
        // The size is read once, so both passes walk the same number of elements.
        final int size = cmds.size();
        // validate the elements before inserting them
        for (int i = 0; i < size; i++) {
            Object cmd = cmds.elementAt(i);
            if (cmd == null) {
                throw new IllegalArgumentException(
                        NLS.fmt("commands[{0}] cannot be null",
                        Integer.toString(i)));
            }
            if ((cmd instanceof Alert)
                || (cmd instanceof Add)
                || (cmd instanceof Atomic)
                || (cmd instanceof Copy)
                || (cmd instanceof Delete)
                || (cmd instanceof Exec)
                || (cmd instanceof Get)
                || (cmd instanceof Map)
                || (cmd instanceof Move)
                || (cmd instanceof Put)
                || (cmd instanceof Replace)
                || (cmd instanceof Results)
                || (cmd instanceof Search)
                || (cmd instanceof Sequence)
                || (cmd instanceof Status)
                || (cmd instanceof Sync)) {
                continue;
            } else {
                // The cast assumes every rejected element is an AbstractCommand; any other object
                // type fails here with ClassCastException instead of IllegalArgumentException.
                throw new IllegalArgumentException(
                        NLS.fmt("commands[{0}] cannot be a {1}",
                        Integer.toString(i), ((AbstractCommand) cmd).getName()));
            }
        }
        // insert
        for (int i = 0; i < size; i++) {
            this.commands.addElement(cmds.elementAt(i));
        }
    }

    /**
     * Replaces the commands of this <code>SyncBody</code> with the passed
     * <i>cmds</i>. A <code>null</code> or empty array leaves the current
     * commands unchanged.
     * @param cmds the commands.
     * @see AbstractCommand
     */
    public void setCommands(final AbstractCommand[] cmds) {
        // Null or empty input keeps the old commands instead of clearing them, so this method
        // cannot be used to empty the body.
        if ((cmds == null) || (cmds.length == 0)) {
            return;
        }
        // The old commands are removed only once a non-empty array has arrived.
        this.commands.removeAllElements();
        final int size = cmds.length;
        // insert the commands
        for (int i = 0; i < size; i++) {
            // Elements are added without the type or null checks that addAllCommands makes.
            this.commands.add(cmds[i]);
        }
    }

    /**
     * @return the <code>finalMsg</code> value.
     */
    public boolean isFinalMsg() {
        return finalMsg;
    }

    /**
     * Sets the <code>finalMsg</code> value.
     * @param finalMsg the <code>finalMsg</code> value to set.
     */
    public void setFinalMsg(final boolean finalMsg) {
        this.finalMsg = finalMsg;
    }

    /**
     * Prints the SyncBody object.
     * Example output:
     * Add (id: 1)
     * Target:
     *  LocURI: ./vcards
     * Item:
     *  Source:
     *   LocURI: ./vcards/1
     *  Meta:
     *   Type: text/x-vcard
     *  Data: "DATA: BEGIN:VCARD\nN:test1\nEND:VCARD\n\n"
     * Add (id: 2)
     * Target:
     *  LocURI: ./vcards
     * Item:
     *  Source:
     *   LocURI: ./vcards/2
     *  Meta:
     *   Type: text/x-vcard
     *  Data: "DATA: BEGIN:VCARD\nN:test2\nEND:VCARD\n\n"
     *  Meta:
     *   Type: text/plain
     * @return string representation of this object.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        boolean first = true;

        for (Enumeration elements = this.commands.elements();
                elements.hasMoreElements();) {
            // The flag puts a newline between commands but not before the first or after the last;
            // an empty body gives an empty string.
            if (first) {
                first = false;
            } else {
                buf.append('\n');
            }
            buf.append(elements.nextElement());
        }

        return buf.toString();
    }
}
