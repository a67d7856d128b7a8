package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Security Panel Zone Sensor Command Class interface.
 */
@ProviderType
public interface CCSecurityPanelZoneSensor extends ZWaveCommandClass {

	/**
	 * Command Class ID of Security Panel Zone Sensor Command Class.
	 */
	public static final int COMMAND_CLASS_SECURITY_PANEL_ZONE_SENSOR = 0x2F;
}
