/*
 * Describes one group of the house tree read from JSON: its name, nested subgroups and the setting
 * file paths of its devices. The array getters return shallow copies, or null when the field is
 * absent.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.GroupDescriptor;

/**
 * Json object for group description
 */
public class JSONGroupDescriptor extends JSONItemDescriptor implements GroupDescriptor {
	@Expose private String name;
	@Expose private JSONGroupDescriptor[] subgroups;
	@Expose private String[] devicePaths;
	@Override public String getName() { return name; }
	@Override public GroupDescriptor[] getSubgroupDescriptors() { return subgroups == null ? null : subgroups.clone(); }
	@Override public String[] getDeviceSettingFilePaths() { return devicePaths == null ? null : devicePaths.clone(); }
}
