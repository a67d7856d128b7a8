package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Security Panel Mode Command Class interface.
 */
@ProviderType
public interface CCSecurityPanelMode extends ZWaveCommandClass {

	/**
	 * Command Class ID of Security Panel Mode Command Class.
	 */
	public static final int COMMAND_CLASS_SECURITY_PANEL_MODE = 0x24;
}
