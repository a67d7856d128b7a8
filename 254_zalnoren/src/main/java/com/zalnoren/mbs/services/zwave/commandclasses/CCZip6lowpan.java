/*
 * Declares only the Z/IP 6LoWPAN command class identifier, 0x4F.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCZip6lowpan extends ZWaveCommandClass {
    int COMMAND_CLASS_ZIP_6LOWPAN = 0x4F;

}
