package com.welvera.domovea.helper.service;

/**
 * Groups nest through subgroup descriptors, forming a tree under the house root.
 */
public interface GroupDescriptor extends ItemDescriptor {
    /**
     * @return Group name
     */
    String getName();

    /**
     * @return Subgroups descriptors
     */
    GroupDescriptor[] getSubgroupDescriptors();

    /**
     * @return Content files descriptors
     */
    String[] getDeviceSettingFilePaths();
}
