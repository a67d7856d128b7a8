package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Status: the status of a command of the other side (see SyncML Representation Protocol).
 */
public final class Status extends AbstractCommand {

	public final static String COMMAND_NAME = "Status";

	public Status(String commandId, boolean noResp, Meta meta) {
		// Status holds no items; only the id, noResp and meta are kept.
		super(commandId, noResp, meta);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
