/*
 * Rule wrapper for these automations; it adds nothing to the base class beyond binding it to the
 * registry.
 */
package com.welvera.domovea.automation.tariffscheduled.services.impl;

import com.welvera.domovea.automation.commons.services.impl.AbstractRuleWrapper;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledRegistry;

public class RuleTariffScheduledWrapperImpl extends AbstractRuleWrapper {
	public RuleTariffScheduledWrapperImpl(TariffScheduledRegistry tariffScheduledRegistry) {
		super(tariffScheduledRegistry);
	}	

	
}
