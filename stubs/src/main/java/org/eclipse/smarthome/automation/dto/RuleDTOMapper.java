// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.dto;

import org.eclipse.smarthome.automation.Rule;

/**
 * Makes a rule of the rule data carried in a DTO.
 */
public class RuleDTOMapper {

	public static Rule map(RuleDTO ruleDto) {
		Rule rule = new Rule(ruleDto.uid);
		rule.setName(ruleDto.name);
		rule.setDescription(ruleDto.description);
		rule.setTags(ruleDto.tags);
		return rule;
	}
}
