package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Basic Tariff Info Command Class is used to transport information about the tariffs of a metered utility.
 *
 */
@ProviderType
public interface CCBasicTariffInfo extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_BASIC_TARIFF_INFO = 0x36;
	
	
}
