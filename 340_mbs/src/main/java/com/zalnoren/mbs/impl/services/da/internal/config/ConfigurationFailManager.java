/*
 * Fans each fail-management request out to the ApiConfigurationFailManager list it is given,
 * walking it from the last element to the first. Queries stop at the first manager that answers
 * true, while removals reach every manager. The list is stored as passed in, so later changes to
 * it by the caller are seen here.
 */
package com.zalnoren.mbs.impl.services.da.internal.config;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

import java.util.ArrayList;

public class ConfigurationFailManager {

    private ArrayList<ApiConfigurationFailManager> apiConfigurationFailManagers;



    public ConfigurationFailManager(ArrayList<ApiConfigurationFailManager> apiConfigurationFailManagers) {
        this.apiConfigurationFailManagers = apiConfigurationFailManagers;
    }


    public boolean hasFailedConfiguration(HomeDeviceInternal deviceInternal) {
        // Counts down from size-1 to 0; with an empty list the loop never runs and the result is
        // false.
        for (int a = apiConfigurationFailManagers.size(); a-- > 0; ) {
            boolean hasFailedConfiguration = apiConfigurationFailManagers.get(a).hasFailedConfiguration(deviceInternal);
            if (hasFailedConfiguration) {
                return true;
            }
        }
        return false;
    }


    public void performDeviceConfiguring() {
        for (int a = apiConfigurationFailManagers.size(); a-- > 0; ) {
            // A manager that returns true claims the step, so the managers before it in the list
            // are never asked; with an empty list nothing happens.
            boolean performDeviceConfiguring = apiConfigurationFailManagers.get(a).performDeviceConfiguring();
            if (performDeviceConfiguring) {
                return;
            }
        }
    }


    public void removeInvalidConfiguration(HomeDeviceInternal deviceInternal) {
        for (int a = apiConfigurationFailManagers.size(); a-- > 0; ) {
            // Unlike the queries, every manager is called whatever the earlier ones did.
            apiConfigurationFailManagers.get(a).removeInvalidConfiguration(deviceInternal);
        }
    }


    public void removeFailConfiguration(HomeDeviceInternal deviceInternal) {
        for (int a = apiConfigurationFailManagers.size(); a-- > 0; ) {
            apiConfigurationFailManagers.get(a).removeFailConfiguration(deviceInternal);
        }
    }
}
