package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Exec: executes its item (see SyncML Representation Protocol).
 */
public final class Exec extends ItemizedCommand {

	public final static String COMMAND_NAME = "Exec";

	public Exec(String commandId, Item[] items) {
		// Only the id and items reach the superclass; noResp and meta keep their defaults.
		super(commandId, items);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
