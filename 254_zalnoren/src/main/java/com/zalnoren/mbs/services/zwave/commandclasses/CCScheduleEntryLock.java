package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Schedule Entry Lock Command Class interface.
 */
@ProviderType
public interface CCScheduleEntryLock extends ZWaveCommandClass {

	/**
	 * Command Class ID of Schedule Entry Lock Command Class.
	 */
	public static final int COMMAND_CLASS_SCHEDULE_ENTRY_LOCK = 0x4E;
}
