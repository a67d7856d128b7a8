/*
 * Builds actions for these automations by delegating to the shared base wrapper. Only TARIFF,
 * EVENT and HOMESTATUS descriptor types are accepted. Any other type throws
 * UnsupportedOperationException, and a null descriptor throws IllegalArgumentException. The
 * constructor limits action descriptors to a single one at a single nesting level.
 */
package com.welvera.domovea.automation.tariffscheduled.services.impl;

import com.welvera.domovea.automation.commons.action.Action;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.services.impl.AbstractActionWrapper;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledRegistry;

public class ActionTariffScheduledWrapperImpl extends AbstractActionWrapper {
	
	public ActionTariffScheduledWrapperImpl(TariffScheduledRegistry tariffScheduledRegistry) {
		super(tariffScheduledRegistry);
		// With both limits set to 1, each automation carries exactly one action and no nested
		// actions.
		setMaximumLevelNestingActionDescriptors(1);
		setMaximumNumberActionDescriptors(1);
	}
	
	@Override
	public Action getAction(ActionDescriptor descriptor, int levelNesting, String automationUID) {
		// The descriptor text is built before the null check, so a null descriptor is still
		// logged.
		logDebug(this.getClass() + " getAction starting : " + (descriptor != null ? descriptor.toString() : "[descriptor is null]") + ", level of nesting : " + String.valueOf(levelNesting));
		if(descriptor == null) {
			throw new IllegalArgumentException("'descriptor' can not be null.");
		}
		switch (descriptor.getType()) {
			case TARIFF:
			case EVENT:
			case HOMESTATUS:
				// The base wrapper builds the action. The log line after it assumes the result is
				// not null.
				Action action = super.getAction(descriptor, levelNesting, automationUID);
				logDebug(this.getClass() + " getAction will return : " + action.toString());
				logDebug(this.getClass() + " getAction finished");
				return action;
			default :
				throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(this.getClass(), descriptor.getType()));
		}
	}
	
}
