package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Screen Meta Data Version 2 Command Class interface.
 */
@ProviderType
public interface CCScreenMdV2 extends ZWaveCommandClass {

	/**
	 * Command Class ID of Screen Meta Data Version 2 Command Class.
	 */
	public static final int COMMAND_CLASS_SCREEN_MD_V2 = 0x92;
}
