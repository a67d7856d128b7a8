package com.welvera.domovea.automation.homestatus.services.impl;

import com.welvera.domovea.automation.commons.services.impl.AbstractRuleWrapper;
import com.welvera.domovea.automation.homestatus.services.HomeStatusRegistry;

/**
 * Rule wrapper tied to the home status registry; all behaviour comes from the parent class.
 */
public class RuleHomeStatusWrapperImpl extends AbstractRuleWrapper {

	public RuleHomeStatusWrapperImpl(HomeStatusRegistry homeStatusRegistry) {
		// Binds the base rule wrapper to this registry; nothing is overridden.
		super(homeStatusRegistry);
	}
}
