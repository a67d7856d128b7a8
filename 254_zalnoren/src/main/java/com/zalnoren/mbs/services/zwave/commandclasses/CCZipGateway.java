/*
 * Declares only the Z/IP gateway command class identifier, 0x5F.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCZipGateway extends ZWaveCommandClass {
    int COMMAND_CLASS_ZIP_GATEWAY = 0x5F;
}
