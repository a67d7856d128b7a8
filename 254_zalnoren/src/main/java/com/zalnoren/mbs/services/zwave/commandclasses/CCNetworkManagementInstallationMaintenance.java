package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/*
    Network Management Installation Maintenance command class
 */
@ProviderType
public interface CCNetworkManagementInstallationMaintenance extends ZWaveCommandClass {
    /*
        Network Management Installation Maintenance command class commands
     */
    int COMMAND_CLASS_NETWORK_MANAGEMENT_INSTALLATION_MAINTENANCE = 0x67;
}
