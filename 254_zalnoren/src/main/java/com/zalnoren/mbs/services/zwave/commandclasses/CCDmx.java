package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave DMX Command Class commands.
 */
@ProviderType
public interface CCDmx extends ZWaveCommandClass {

	/**
	 * Command Class ID.
	 */
	public static final int COMMAND_CLASS_DMX = 0x65;

}
