package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Screen Attributes Version 2 Command Class interface.
 */
@ProviderType
public interface CCScreenAttributesV2 extends ZWaveCommandClass {

	/**
	 * Command Class ID of Screen Attributes Command Class.
	 */
	public static final int COMMAND_CLASS_SCREEN_ATTRIBUTES_V2 = 0x93;
}
