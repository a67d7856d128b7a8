package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Results: answers a Get or Search with items (see SyncML Representation Protocol).
 */
public final class Results extends ItemizedCommand {

	public final static String COMMAND_NAME = "Results";

	public Results(String commandId, Item[] items) {
		// Only the id and items reach the superclass.
		super(commandId, items);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
