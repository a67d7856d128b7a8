/*
 * Turns one sequence action read from JSON into an ActionDescriptor and replaces a UID reference
 * in its configuration with a value from a map the caller supplies. Nested actions and conditions,
 * stored under configuration keys, are converted recursively with the same map, so a single call
 * resolves the whole subtree.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.helper.service.SequenceActionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Json object to retrieve a sequence action descriptor
 */
public class JSONSequenceActionDescriptor implements SequenceActionDescriptor {
	@Expose private String id;
	@Expose private String type;
	@Expose private String description;
	@Expose private Map<String, String> configuration;
	@Expose private Map<String, JSONSequenceActionDescriptor[]> configurationActions;
	@Expose private Map<String, JSONSequenceConditionDescriptor[]> configurationConditions;

	@Override
	public ActionDescriptor getDescriptorWithUids(Map<String, String> uids) {
		return new ActionDescriptor(getId(), getType(), getDescription(), getConfigurationWithUids(uids), getConfigurationConditionsWithUids(uids), getConfigurationActionsWithUids(uids));
	}

	private String getId() {
		return id;
	}

	/**
	 * Enum.valueOf is case-sensitive and throws when the text is null or matches no ActionType
	 * constant, so the JSON type must spell the constant exactly.
	 */
	private ActionType getType() {
		return ActionType.valueOf(type);
	}

	private String getDescription() {
		return description;
	}

	private Map<String, String> getConfigurationWithUids(Map<String,String> uids) {
		// Works on a copy, so repeated calls with different maps never alter the parsed
		// configuration. Only the first key equal to UID in any case whose value is found in uids
		// is replaced; for example, {uid: lamp1} with uids {lamp1: 42} gives {uid: 42}, and a
		// reference missing from uids keeps its original text.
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
		// Returns null rather than an empty map when the JSON has no configurationConditions; each
		// nested array becomes a list in the same order.
		if (this.configurationConditions != null) {
			Map<String, Collection<ConditionDescriptor>> ret = new HashMap<>();
			for (Map.Entry<String, JSONSequenceConditionDescriptor[]> entry : this.configurationConditions.entrySet()) {
				Collection<ConditionDescriptor> conditionDescriptors = new ArrayList<>();
				for (JSONSequenceConditionDescriptor condition : entry.getValue()) {
					conditionDescriptors.add(condition.getDescriptorWithUids(uids));
				}
				ret.put(entry.getKey(), conditionDescriptors);
			}
			return ret;
		}
		return null;
	}

	private Map<String, Collection<ActionDescriptor>> getConfigurationActionsWithUids(Map<String,String> uids) {
		if (this.configurationActions != null) {
			Map<String, Collection<ActionDescriptor>> ret = new HashMap<>();
			for (Map.Entry<String, JSONSequenceActionDescriptor[]> entry : this.configurationActions.entrySet()) {
				Collection<ActionDescriptor> actionDescriptors = new ArrayList<>();
				for (JSONSequenceActionDescriptor action : entry.getValue()) {
					actionDescriptors.add(action.getDescriptorWithUids(uids));
				}
				ret.put(entry.getKey(), actionDescriptors);
			}
			return ret;
		}
		return null;
	}

}
