package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Rate Table Monitor Command Class interface.
 */
@ProviderType
public interface CCRateTblMonitor extends ZWaveCommandClass {

	/**
	 * Command Class ID of Rate Table Monitor Command Class.
	 */
	public static final int COMMAND_CLASS_RATE_TBL_MONITOR = 0x49;
}
