package com.zalnoren.syncml.common.elements;

/**
 * Represents the Atomic command. 
 * 
 * 
 */
public final class Atomic extends ContainerCommand {
		
	/**
	 * The command name found in the different representations.
	 */
	public final static String COMMAND_NAME = "Atomic";

	/**
	 * Commands are nested under a single command ID, and the container handles the array.
	 */
	public Atomic(String commandId, boolean noResp, Meta meta, AbstractCommand[] commands) {
		super(commandId, noResp, meta, commands);
	}

	/**
	 * Creates a new instance without meta and with noResp set to false. 
	 */
	public Atomic(String commandId, AbstractCommand [] commands) {
		// Builds an Atomic with no meta and with a response required.
		this(commandId, false, null, commands);
	}

	public String getName() {
		return COMMAND_NAME;
	}
	
}
