package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Schedule Command Class Version 3 interface.
 */
@ProviderType
public interface CCScheduleV3 extends ZWaveCommandClass {

	/**
	 * Command Class ID of Schedule Command Class.
	 */
	public static final int COMMAND_CLASS_SCHEDULE_V3 = 0x53;
}
