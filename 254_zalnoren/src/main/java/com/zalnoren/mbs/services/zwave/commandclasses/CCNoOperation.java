/*
 * Defines the 'No Operation' command class number, 0x00, as a constant and adds no methods.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCNoOperation extends ZWaveCommandClass {

    /**
     * Command class 'No Operation'
     */
    int COMMAND_CLASS_NO_OPERATION = 0x00;
}
