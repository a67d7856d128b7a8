package com.welvera.domovea.helper.service;

import java.util.Map;

/**
 * Entry point of a house description: a root group tree plus lists of setting file paths for each
 * kind of item.
 */
public interface HouseDescriptor {

    /**
     * @return House descriptor root group
     */
    GroupDescriptor getRootDescriptor();

    /**
     * @return List of paths to change devices into
     */
    String[] getDeviceSettingFilePaths();

    /**
     * @return List of paths to change subscriptions into
     */
    String[] getSubscriptionSettingFilePaths();

    /**
     * @return List of paths to change measures into
     */
    String[] getMeasureSettingFilePaths();

    /**
     * @return List of paths to change variables into
     */
    String[] getVariableSettingFilePaths();

    /**
     * @return List of paths to change sequences into
     */
    String[] getSequenceSettingFilePaths();

    /**
     * @return List of paths used describe the groups contents
     */
    Map<String, String[]> getGroupsContents();

    /**
     * @return List of paths used modify the group properties
     */
    Map<String, String[]> getGroupsExclusions();
}
