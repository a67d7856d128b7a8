/*
 * Turns one sequence condition read from JSON into a ConditionDescriptor. It resolves a UID
 * reference in its configuration through a map the caller supplies and converts the nested
 * conditions under each configuration key recursively with the same map.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.helper.service.SequenceConditionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Json object to retrieve a sequence condition descriptor
 */
public class JSONSequenceConditionDescriptor implements SequenceConditionDescriptor {
	@Expose private String id;
	@Expose private String type;
	@Expose private String description;
	@Expose private Map<String, String> configuration;
	@Expose private Map<String, JSONSequenceConditionDescriptor[]> configurationConditions;

	@Override
	public ConditionDescriptor getDescriptorWithUids(Map<String, String> uids) {
		return new ConditionDescriptor(getId(), getType(), getDescription(), getConfigurationWithUids(uids), getConfigurationConditionsWithUids(uids));
	}

	private String getId() {
		return id;
	}

	/**
	 * Throws when type is null or is not the exact name of a ConditionType constant.
	 */
	private ConditionType getType() {
		return ConditionType.valueOf(type);
	}

	private String getDescription() {
		return description;
	}

	private Map<String, String> getConfigurationWithUids(Map<String,String> uids) {
		// Copies the configuration, then replaces the value of the first UID key (in any case)
		// whose reference is found in uids; for example, {UID: door} with {door: 7} becomes {UID:
		// 7}. References missing from uids keep their text, and null uids leaves the copy as read.
		Map<String, String> ret = configuration == null ? null : new HashMap<>(configuration);
		if (ret != null && uids != null) {
			for (Map.Entry<String, String> entry : ret.entrySet()) {
				if ("UID".equalsIgnoreCase(entry.getKey())) {
					String ref = entry.getValue();
					String newValue = uids.get(ref);
					if (newValue != null) {
						ret.put(entry.getKey(), newValue);
						break;
					}
				}
			}
		}
		return ret;
	}

	private Map<String, Collection<ConditionDescriptor>> getConfigurationConditionsWithUids(Map<String,String> uids) {
		// Unlike the action descriptor, an absent configurationConditions yields an empty map, not
		// null; each nested array becomes a list in the same order.
		Map<String, Collection<ConditionDescriptor>> ret = new HashMap<>();
		if (this.configurationConditions != null) {
			for (Map.Entry<String, JSONSequenceConditionDescriptor[]> entry : this.configurationConditions.entrySet()) {
				Collection<ConditionDescriptor> conditionDescriptors = new ArrayList<>();
				for (JSONSequenceConditionDescriptor condition : entry.getValue()) {
					conditionDescriptors.add(condition.getDescriptorWithUids(uids));
				}
				ret.put(entry.getKey(), conditionDescriptors);
			}
		}
		return ret;
	}
}
