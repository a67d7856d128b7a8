/*
 * Converts one sequence trigger read from JSON into a TriggerDescriptor. Unlike actions and
 * conditions it has no nested items, only a configuration map whose UID entry can be resolved
 * through a map the caller supplies.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.helper.service.SequenceTriggerDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Json object to retrieve a sequence trigger descriptor
 */
public class JSONSequenceTriggerDescriptor implements SequenceTriggerDescriptor {
	@Expose private String id;
	@Expose private String type;
	@Expose private String description;
	@Expose private Map<String, String> configuration;

	@Override
	public TriggerDescriptor getDescriptorWithUids(Map<String, String> uids) {
		return new TriggerDescriptor(getId(), getType(), getDescription(), getConfigurationWithUids(uids));
	}

	private String getId() {
		return id;
	}

	/**
	 * Case-sensitive lookup that throws for a null or unknown type name.
	 */
	private TriggerType getType() {
		return TriggerType.valueOf(type);
	}

	private String getDescription() {
		return description;
	}

	private Map<String, String> getConfigurationWithUids(Map<String,String> uids) {
		// The copy keeps the parsed map intact. Only the first UID key (in any case) whose value
		// is a key of uids gets the mapped value, and null uids leaves the copy as read.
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
}
