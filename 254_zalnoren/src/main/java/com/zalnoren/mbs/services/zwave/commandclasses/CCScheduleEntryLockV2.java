package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Schedule Entry Lock Command Class Version 2 interface.
 */
@ProviderType
public interface CCScheduleEntryLockV2 extends ZWaveCommandClass {

	/**
	 * Command Class ID of Schedule Entry Lock Command Class.
	 */
	public static final int COMMAND_CLASS_SCHEDULE_ENTRY_LOCK_V2 = 0x4E;
}
