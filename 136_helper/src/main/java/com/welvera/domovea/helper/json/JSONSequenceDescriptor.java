/*
 * Holds a sequence read from JSON as arrays of triggers, conditions and actions, plus its item
 * name. Each get...WithUids method walks one array and asks every element to build its automation
 * descriptor with the given UID map, so references resolve the same way in all three collections
 * when they receive the same map. An element with an unknown type throws during its own
 * conversion, and that ends the whole call.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.helper.service.SequenceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Json object to retrieve a sequence descriptor
 */
public class JSONSequenceDescriptor implements SequenceDescriptor {
	@Expose private String itemName;
	@Expose private JSONSequenceTriggerDescriptor[] triggers;
	@Expose private JSONSequenceConditionDescriptor[] conditions;
	@Expose private JSONSequenceActionDescriptor[] actions;

	@Override
	public String getItemName() {
		// An absent itemName reads as an empty string, never null.
		return itemName == null ? "" : itemName;
	}

	@Override
	public Collection<TriggerDescriptor> getTriggersWithUids(Map<String,String> uids) {
		// Always a new list, empty rather than null when the JSON has no triggers, so callers can
		// iterate without a null check; the order follows the JSON array.
		Collection<TriggerDescriptor> triggerDescriptors = new ArrayList<>();
		if (this.triggers != null) {
			for (JSONSequenceTriggerDescriptor trigger : this.triggers) {
				triggerDescriptors.add(trigger.getDescriptorWithUids(uids));
			}
		}
		return triggerDescriptors;
	}

	@Override
	public Collection<ConditionDescriptor> getConditionsWithUids(Map<String,String> uids) {
		Collection<ConditionDescriptor> conditionDescriptors = new ArrayList<>();
		if (this.conditions != null) {
			for (JSONSequenceConditionDescriptor condition : this.conditions) {
				conditionDescriptors.add(condition.getDescriptorWithUids(uids));
			}
		}
		return conditionDescriptors;
	}

	@Override
	public Collection<ActionDescriptor> getActionsWithUids(Map<String,String> uids) {
		Collection<ActionDescriptor> actionDescriptors = new ArrayList<>();
		if (this.actions != null) {
			for (JSONSequenceActionDescriptor action : this.actions) {
				actionDescriptors.add(action.getDescriptorWithUids(uids));
			}
		}
		return actionDescriptors;
	}

}
