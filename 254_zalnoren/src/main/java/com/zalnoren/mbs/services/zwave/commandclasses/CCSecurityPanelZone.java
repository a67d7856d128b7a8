package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Security Panel Zone Command Class interface.
 */
@ProviderType
public interface CCSecurityPanelZone extends ZWaveCommandClass {

	/**
	 * Command Class ID of Security Panel Zone Command Class.
	 */
	public static final int COMMAND_CLASS_SECURITY_PANEL_ZONE = 0x2E;
}
