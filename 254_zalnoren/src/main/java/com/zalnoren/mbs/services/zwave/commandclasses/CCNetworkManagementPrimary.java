package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/*
    Network Management Primary command class
 */
@ProviderType
public interface CCNetworkManagementPrimary extends ZWaveCommandClass {
    /*
        Network Management Primary command class commands
     */
    int COMMAND_CLASS_NETWORK_MANAGEMENT_PRIMARY = 0x54;
}
