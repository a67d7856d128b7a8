package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Grouping Name Command Class.
 * 
 * 
 */
@ProviderType
public interface CCGroupingName extends ZWaveCommandClass {
	/** Command class id */
	public final static int COMMAND_CLASS_GROUPING_NAME = 0x7B;
}
