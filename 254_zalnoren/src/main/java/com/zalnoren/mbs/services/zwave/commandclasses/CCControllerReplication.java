package com.zalnoren.mbs.services.zwave.commandclasses;

/**
 * Implementation of the Z-Wave Controller Replication Command Class commands.
 */
public class CCControllerReplication {

	/**
	 * Command Class ID.
	 */
	public static final int COMMAND_CLASS_CONTROLLER_REPLICATION = 0x21;

}
