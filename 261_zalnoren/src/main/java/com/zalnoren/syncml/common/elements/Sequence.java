package com.zalnoren.syncml.common.elements;

/**
 * SyncML command Sequence: its commands run in their order (see SyncML Representation Protocol).
 */
public final class Sequence extends ContainerCommand {

	public final static String COMMAND_NAME = "Sequence";

	public Sequence(String commandId, boolean noResp, Meta meta, AbstractCommand[] commands) {
		// Commands keep the array's order, which printing follows.
		super(commandId, noResp, meta, commands);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
