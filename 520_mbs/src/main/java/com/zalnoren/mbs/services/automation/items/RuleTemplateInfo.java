package com.zalnoren.mbs.services.automation.items;

import com.zalnoren.mbs.services.fim.annotations.Ignore;

import org.eclipse.smarthome.automation.template.RuleTemplate;

/**
 * A rule template as the template admin hands it out: wraps the rule engine's template.
 */
public class RuleTemplateInfo {

	private final RuleTemplate template;

	public RuleTemplateInfo(RuleTemplate template) {
		this.template = template;
	}

	/** Not a field of the item's metadata: the engine's template holds untyped configuration values. */
	@Ignore
	public RuleTemplate getTemplate() {
		return template;
	}
}
