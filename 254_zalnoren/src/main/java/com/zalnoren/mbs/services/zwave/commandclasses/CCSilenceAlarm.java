/*
 * Holds only the silence alarm class identifier, adding no methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCSilenceAlarm extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_SILENCE_ALARM = 0x9D;
}
