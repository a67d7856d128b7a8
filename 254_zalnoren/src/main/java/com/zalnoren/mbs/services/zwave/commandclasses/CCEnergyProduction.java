package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Energy Production Command Class commands.
 */
@ProviderType
public interface CCEnergyProduction extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_ENERGY_PRODUCTION = 0x90;

}
