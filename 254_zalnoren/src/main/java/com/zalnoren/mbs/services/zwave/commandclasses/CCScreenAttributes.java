package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Screen Attributes Command Class interface.
 */
@ProviderType
public interface CCScreenAttributes extends ZWaveCommandClass {

	/**
	 * Command Class ID of Screen Attributes Command Class.
	 */
	public static final int COMMAND_CLASS_SCREEN_ATTRIBUTES = 0x93;
}
