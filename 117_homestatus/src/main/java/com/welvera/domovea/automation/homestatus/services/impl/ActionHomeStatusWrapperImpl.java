/*
 * Restricts the generic action wrapper, built over the home status registry, to flat single
 * actions. The constructor caps nesting depth and descriptor count at 1. getAction accepts only
 * EVENT and HOMESTATUS descriptors and hands them to the base wrapper; every other type throws
 * UnsupportedOperationException.
 */
package com.welvera.domovea.automation.homestatus.services.impl;

import com.welvera.domovea.automation.commons.action.Action;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.services.impl.AbstractActionWrapper;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.homestatus.services.HomeStatusRegistry;

/**
 * Action wrapper to get all actions related to home status.
 */
public class ActionHomeStatusWrapperImpl extends AbstractActionWrapper {

	/**
	 * Constructor.
	 */
    public ActionHomeStatusWrapperImpl(HomeStatusRegistry homeStatusRegistry) {
    	super(homeStatusRegistry);
    	// Both limits are set right after the base constructor, so they are in place before any
    	// getAction call reaches the base wrapper.
    	this.setMaximumLevelNestingActionDescriptors(1);
        this.setMaximumNumberActionDescriptors(1);
	}

	@Override
	public Action getAction(ActionDescriptor descriptor, int levelNesting, String automationUID) {
		logDebug(getClass() + " getAction starting : " + ((descriptor != null) ? descriptor.toString() : "[descriptor is null]") + ", level of nesting : " + levelNesting + ", automation UID : " + automationUID);
		if (descriptor == null) {
			throw new IllegalArgumentException("'descriptor' can not be null.");
		}
		
		// A null descriptor has already thrown above, so getType() is always called on a real
		// descriptor. EVENT falls through to share the HOMESTATUS branch.
		switch (descriptor.getType()) {

		case EVENT:
		case HOMESTATUS:
			Action result = super.getAction(descriptor, levelNesting, automationUID);
			logDebug(getClass() + " getAction will return : " + result.toString());
			logDebug(getClass() + " getAction finished");
			return result;

		default:
			throw new UnsupportedOperationException(
					ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), descriptor.getType()));
		}
	}
}
