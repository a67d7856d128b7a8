/*
 * Declares only the Z/IP portal command class identifier, 0x61.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCZipPortal extends ZWaveCommandClass {
    int COMMAND_CLASS_ZIP_PORTAL = 0x61;
}
