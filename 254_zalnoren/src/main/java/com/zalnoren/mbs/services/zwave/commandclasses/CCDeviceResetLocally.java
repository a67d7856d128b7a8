package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Device Reset Locally Command Class commands.
 */
@ProviderType
public interface CCDeviceResetLocally extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_DEVICE_RESET_LOCALLY = 0x5A;

/**
 * Command ID.
 */
public static final int NOTIFICATION = 0x01;

}
