package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Schedule Command Class interface.
 */
@ProviderType
public interface CCSchedule extends ZWaveCommandClass {

	/**
	 * Command Class ID of Schedule Command Class.
	 */
	public static final int COMMAND_CLASS_SCHEDULE = 0x53;
}
