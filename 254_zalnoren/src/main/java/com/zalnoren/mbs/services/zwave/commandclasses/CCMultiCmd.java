package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command class multiCmd
 * 
 */
@ProviderType
public interface CCMultiCmd extends ZWaveCommandClass {
    /** The command class mask */
    public static final int COMMAND_CLASS_MULTI_CMD = 0x8f;
}
