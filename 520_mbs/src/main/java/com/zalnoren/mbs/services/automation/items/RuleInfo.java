package com.zalnoren.mbs.services.automation.items;

import org.eclipse.smarthome.automation.Rule;

/**
 * A rule as the rule admin hands it out: wraps the rule engine's rule.
 */
public class RuleInfo {

	private final Rule rule;

	public RuleInfo(Rule rule) {
		this.rule = rule;
	}

	public Rule getRule() {
		return rule;
	}

	public String getUID() {
		return rule != null ? rule.getUID() : null;
	}
}
