package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Map: maps identifiers of items (see SyncML Representation Protocol).
 */
public final class Map extends AbstractCommand {

	public final static String COMMAND_NAME = "Map";

	public Map(String commandId, boolean noResp, Meta meta) {
		// Map holds no items; only the id, noResp and meta are kept.
		super(commandId, noResp, meta);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
