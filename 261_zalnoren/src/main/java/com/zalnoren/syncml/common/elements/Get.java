package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Get: asks for its items (see SyncML Representation Protocol).
 */
public final class Get extends ItemizedCommand {

	public final static String COMMAND_NAME = "Get";

	public Get(String commandId, Item[] items) {
		// Only the id and items reach the superclass.
		super(commandId, items);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
