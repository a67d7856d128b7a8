package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Put: hands over its items (see SyncML Representation Protocol).
 */
public final class Put extends ItemizedCommand {

	public final static String COMMAND_NAME = "Put";

	public Put(String commandId, Item[] items) {
		// Only the id and items reach the superclass.
		super(commandId, items);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
