package com.zalnoren.mbs.services.automation.items;

import com.zalnoren.mbs.services.fim.annotations.Ignore;

import org.eclipse.smarthome.automation.Rule;

/**
 * A rule as the rule admin hands it out: wraps the rule engine's rule.
 */
public class RuleInfo {

	private final Rule rule;

	public RuleInfo(Rule rule) {
		this.rule = rule;
	}

	/** Not a field of the item's metadata: the engine's rule holds untyped configuration values. */
	@Ignore
	public Rule getRule() {
		return rule;
	}

	public String getUID() {
		// A RuleInfo built over a null rule has a null UID instead of throwing.
		return rule != null ? rule.getUID() : null;
	}
}
