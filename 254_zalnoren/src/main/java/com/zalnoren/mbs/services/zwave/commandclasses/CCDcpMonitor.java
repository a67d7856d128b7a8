package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave DCP Monitor Command Class commands.
 */
@ProviderType
public interface CCDcpMonitor extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_DCP_MONITOR = 0x3B;

}
