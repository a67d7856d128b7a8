package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Screen Meta Data Command Class interface.
 */
@ProviderType
public interface CCScreenMd extends ZWaveCommandClass {

	/**
	 * Command Class ID of Screen Meta Data Command Class.
	 */
	public static final int COMMAND_CLASS_SCREEN_MD = 0x92;
}
