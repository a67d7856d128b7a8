/*
 * Holds only the switch all class identifier, adding no methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCSwitchAll extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_SWITCH_ALL = 0x27;
}
