package com.zalnoren.syncml.common.elements;

/**
 * Represents the Add command.
 * 
 * 
 */
public final class Add extends ModificationCommand {
	
	public final static String COMMAND_NAME = "Add";

	/**
	 * Creates a new instance that sets the values of the properties noResp,
	 * credential,
	 * commandId, meta and items to those parameter values.
	 * 
	 * @param commandId
	 *            -command identifier
	 * @param noResp
	 *            -response flag
	 * @param credential
	 *            -command credential
	 * @param meta
	 *            -command meta describing returned item's type and size
	 * @param items
	 *            -operation objects
	 */
	public Add(String commandId, boolean noResp, Cred credential, Meta meta, Item[] items) {
		
		// The parent takes its arguments in a different order from this constructor, with
		// credential last.
		super(commandId, noResp, meta, items, credential);
	}

	/**
	 * Creates a new instance that sets the values of the properties commandId and items to those parameter values and
	 * sets noResp to false.
	 * @param commandId
	 * @param items
	 */
	public Add(String commandId, Item[] items) {
		// Builds an Add with no credential or meta and with a response required.
		this(commandId, false, null, null, items);
	}

	public String getName() {
		return COMMAND_NAME;
	}
}
