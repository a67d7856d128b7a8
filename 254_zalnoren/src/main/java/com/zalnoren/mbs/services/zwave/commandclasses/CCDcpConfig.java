package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave DCP Configuration Command Class commands.
 */
@ProviderType
public interface CCDcpConfig extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_DCP_CONFIG = 0x3A;

}
