package com.zalnoren.mbs.services.automation.items;

import org.eclipse.smarthome.automation.template.RuleTemplate;

/**
 * A rule template as the template admin hands it out: wraps the rule engine's template.
 */
public class RuleTemplateInfo {

	private final RuleTemplate template;

	public RuleTemplateInfo(RuleTemplate template) {
		this.template = template;
	}

	public RuleTemplate getTemplate() {
		return template;
	}
}
