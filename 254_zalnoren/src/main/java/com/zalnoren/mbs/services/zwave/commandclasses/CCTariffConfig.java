/*
 * Holds only the tariff configuration class identifier, adding no methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCTariffConfig extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_TARIFF_CONFIG = 0x4A;
}
