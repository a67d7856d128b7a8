package com.zalnoren.syncml.common.elements;

/**
 * A SyncML command that changes the items of its target (Add, Copy, Delete, Replace).
 */
public abstract class ModificationCommand extends ItemizedCommand {

    public ModificationCommand(String commandId, boolean noResp, Meta meta, Item[] items, Cred credential) {
        super(commandId, items);
        // These are assigned after the super call because ItemizedCommand's constructor takes only
        // the id and items.
        this.noResp = noResp;
        this.meta = meta;
        this.credential = credential;
    }
}
