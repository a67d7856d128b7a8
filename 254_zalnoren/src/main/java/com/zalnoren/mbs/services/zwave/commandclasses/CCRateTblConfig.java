package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Rate Table Configuration Command Class interface.
 */
@ProviderType
public interface CCRateTblConfig extends ZWaveCommandClass {

	/**
	 * Command Class ID of Rate Table Configuration Command Class.
	 */
	public static final int COMMAND_CLASS_RATE_TBL_CONFIG = 0x48;
}
