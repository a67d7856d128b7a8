/*
 * Top-level house description read from JSON: the root group tree, one list of setting file paths
 * for each item kind (devices, subscriptions, measures, variables, sequences), and two maps of
 * string arrays for group contents and exclusions. The array getters clone, the map getters copy,
 * and each returns null when its field is absent.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.HouseDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Json object for house description
 */
public class JSONHouseDescriptor implements HouseDescriptor {

	@Expose private JSONGroupDescriptor house;
	@Expose private String[] devicePaths;
	@Expose private String[] subscriptionPaths;
	@Expose private String[] measurePaths;
	@Expose private String[] variablePaths;
	@Expose private String[] sequencePaths;

	@Expose private Map<String,String[]> groupsContents;
	@Expose private Map<String,String[]> groupsExclusions;


	/**
	 * Returned directly, not copied, so changes to the returned tree affect this descriptor.
	 */
	@Override public JSONGroupDescriptor getRootDescriptor() { return house; }
	@Override public String[] getDeviceSettingFilePaths() { return devicePaths == null ? null : devicePaths.clone(); }
	@Override public String[] getSubscriptionSettingFilePaths() { return subscriptionPaths == null ? null : subscriptionPaths.clone(); }
	@Override public String[] getMeasureSettingFilePaths() { return measurePaths == null ? null : measurePaths.clone(); }
	@Override public String[] getVariableSettingFilePaths() { return variablePaths == null ? null : variablePaths.clone(); }
	@Override public String[] getSequenceSettingFilePaths() { return sequencePaths == null ? null : sequencePaths.clone(); }
	/**
	 * Copies the map but not its arrays, so adding or removing keys on the result stays local,
	 * while editing an element of an array does not.
	 */
	@Override public Map<String, String[]> getGroupsContents() { return groupsContents == null ? null : new HashMap<>(groupsContents); }
	@Override public Map<String, String[]> getGroupsExclusions() { return groupsExclusions == null ? null : new HashMap<>(groupsExclusions); }

}
