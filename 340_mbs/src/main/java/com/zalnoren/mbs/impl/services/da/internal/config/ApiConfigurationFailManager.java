package com.zalnoren.mbs.impl.services.da.internal.config;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

/**
 * Implemented per api; ConfigurationFailManager asks every implementation in reverse list order.
 */
public interface ApiConfigurationFailManager {

    /**
     * Returns true if deviceInternal's configure operation has failed. False otherwise.
     */
    public boolean hasFailedConfiguration(HomeDeviceInternal deviceInternal);

    /**
     * Returns true if the remaining fail managers should not be asked. False otherwise.
     */
    public boolean performDeviceConfiguring();


    /**
     * Removes deviceInternal's invalid configuration.
     */
    public void removeInvalidConfiguration(HomeDeviceInternal deviceInternal);


    /**
     * Called when deviceInternal is removed.
     * Should remove deviceInternal's failed configuration.
     */
    public void removeFailConfiguration(HomeDeviceInternal deviceInternal);
}
