package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Search: searches items (see SyncML Representation Protocol).
 */
public final class Search extends AbstractCommand {

	public final static String COMMAND_NAME = "Search";

	public Search(String commandId, boolean noResp, Meta meta) {
		// Search holds no items; only the id, noResp and meta are kept.
		super(commandId, noResp, meta);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
