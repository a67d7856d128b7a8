package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Delete: deletes the items of its target (see SyncML Representation Protocol).
 */
public final class Delete extends ModificationCommand {

	public final static String COMMAND_NAME = "Delete";

	public Delete(String commandId, boolean noResp, Cred credential, Meta meta, Item[] items) {
		// The super constructor takes meta and items before the credential.
		super(commandId, noResp, meta, items, credential);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
