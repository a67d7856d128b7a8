/*
 * Declares only the Z/IP naming command class identifier, 0x68.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCZipNaming extends ZWaveCommandClass {
    int COMMAND_CLASS_ZIP_NAMING = 0x68;
}
