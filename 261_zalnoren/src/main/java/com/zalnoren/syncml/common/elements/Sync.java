package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * SyncML command. Represents "Sync" command that is used between all two sides
 * in most of the cases. (see SyncML Representation Protocol for more details.).
 */
public final class Sync extends ContainerCommand implements Element {
    /**
     * Source's name.
     */
    private final Source source;
    /**
     * Target's name.
     */
    private final Target target;
    /**
     * Specifies the expected number of changes to be sent to the recipient of
     * this Sync command.
     */
    private final Long numberOfChanges;
    /**
     * "Sync" name.
     */
    public static final String COMMAND_NAME = "Sync";

    /**
     * Creates a new <code>Sync</code> command.
     * @param cmdID the string identifier of the command.
     * @param noResp a hint whether the response could be sent.
     * @param cred the credentials.
     * @param target the target name.
     * @param source the source name.
     * @param meta the common meta data shared between the sending and receiving
     *          SyncML engines.
     * @param numberOfChanges the number of changes to be sent to the recipient
     *          of this Sync command.
     * @param commands the containing commands.
     */
    public Sync(
            final String cmdID,
            final boolean noResp,
            final Cred cred,
            final Target target,
            final Source source,
            final Meta meta,
            final Long numberOfChanges,
            final AbstractCommand[] commands) {
        // The superclass receives noResp and meta; credential and noResp are then assigned here as
        // fields inherited from the parent.
        super(cmdID, noResp, meta, commands);
        this.credential = cred;
        // This repeats what the superclass constructor may already store, so the last write here
        // decides the value.
        this.noResp = noResp;
        this.target = target;
        this.source = source;
        this.numberOfChanges = numberOfChanges;
    }

    /**
     * @return the <code>target</code> value.
     */
    public Target getTarget() {
        return target;
    }

    /**
     * @return the <code>source</code> value.
     */
    public Source getSource() {
        return source;
    }

    /**
     * @return the <code>numberOfChanges</code> value.
     */
    public Long getNumberOfChanges() {
        return numberOfChanges;
    }

    /**
     * @see com.zalnoren.syncml.common.elements.Element#getName()
     */
    public String getName() {
        return COMMAND_NAME;
    }

    /**
     * Appends the inherited container fields first, then Target, Source and NumberOfChanges, each
     * only when it is not null; that order is the printed order.
     */
    StringBuffer printFields(final StringBuffer buf) {
        super.printFields(buf);
        if (this.target != null) {
            PrintUtils.printField(this.target, buf);
        }
        if (this.source != null) {
            PrintUtils.printField(this.source, buf);
        }
        if (this.numberOfChanges != null) {
            // NumberOfChanges is a Long, so null means the count is left out of the output, not
            // zero.
            PrintUtils.printField("NumberOfChanges", this.numberOfChanges, buf);
        }
        return buf;
    }
}
