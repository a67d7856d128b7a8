// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.dto;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.config.core.Configuration;

/**
 * Makes a rule of the rule data carried in a DTO, with its triggers, conditions and actions.
 */
public class RuleDTOMapper {

	public static Rule map(RuleDTO ruleDto) {
		List<Trigger> triggers = new ArrayList<Trigger>();
		List<Condition> conditions = new ArrayList<Condition>();
		List<Action> actions = new ArrayList<Action>();
		for (int i = 0; ruleDto.triggers != null && i < ruleDto.triggers.size(); i++) {
			ModuleDTO m = ruleDto.triggers.get(i);
			triggers.add(labelled(new Trigger(m.id, m.type, new Configuration(m.configuration)), m));
		}
		for (int i = 0; ruleDto.conditions != null && i < ruleDto.conditions.size(); i++) {
			ModuleDTO m = ruleDto.conditions.get(i);
			conditions.add(labelled(new Condition(m.id, m.type, new Configuration(m.configuration), m.inputs), m));
		}
		for (int i = 0; ruleDto.actions != null && i < ruleDto.actions.size(); i++) {
			ModuleDTO m = ruleDto.actions.get(i);
			actions.add(labelled(new Action(m.id, m.type, new Configuration(m.configuration), m.inputs), m));
		}
		// Unlike the library's mapper, no configuration, template UID or visibility reaches the
		// rule.
		Rule rule = new Rule(ruleDto.uid, triggers, conditions, actions, null, null, null, null);
		rule.setName(ruleDto.name);
		rule.setDescription(ruleDto.description);
		rule.setTags(ruleDto.tags);
		return rule;
	}

	private static <T extends org.eclipse.smarthome.automation.Module> T labelled(T module, ModuleDTO dto) {
		module.setLabel(dto.label);
		module.setDescription(dto.description);
		return module;
	}
}
