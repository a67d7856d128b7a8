package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Move: moves the items of its source to its target (see SyncML Representation Protocol).
 */
public final class Move extends ModificationCommand {

	public final static String COMMAND_NAME = "Move";

	public Move(String commandId, boolean noResp, Cred credential, Meta meta, Item[] items) {
		// The super constructor takes meta and items before the credential.
		super(commandId, noResp, meta, items, credential);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
