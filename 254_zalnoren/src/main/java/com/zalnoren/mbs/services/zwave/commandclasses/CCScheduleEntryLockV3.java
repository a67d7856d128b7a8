package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Schedule Entry Lock Command Class Version 3 interface.
 */
@ProviderType
public interface CCScheduleEntryLockV3 extends ZWaveCommandClass {

	/**
	 * Command Class ID of Schedule Entry Lock Command Class.
	 */
	public static final int COMMAND_CLASS_SCHEDULE_ENTRY_LOCK_V3 = 0x4E;
}
