/*
 * Limits home status rules to five calendar trigger types: ONE_SHOT, DAILY, WEEKLY, MONTHLY and
 * YEARLY. Everything else is inherited from the base trigger wrapper bound to the registry.
 */
package com.welvera.domovea.automation.homestatus.services.impl;

import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.impl.AbstractTriggerWrapper;
import com.welvera.domovea.automation.homestatus.services.HomeStatusRegistry;
import com.welvera.domovea.automation.homestatus.services.TriggerHomeStatusWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Trigger wrapper of the home status registry: offers the calendar triggers the base wrapper
 * builds.
 */
public class TriggerHomeStatusWrapperImpl extends AbstractTriggerWrapper implements TriggerHomeStatusWrapper {

	/**
	 * Arrays.asList gives a fixed-size list backed by an array, so it is only handed out as a
	 * copy.
	 */
	static final List<TriggerType> TRIGGER_TYPES = Arrays.asList(TriggerType.ONE_SHOT, TriggerType.DAILY,
			TriggerType.WEEKLY, TriggerType.MONTHLY, TriggerType.YEARLY);

	public TriggerHomeStatusWrapperImpl(HomeStatusRegistry homeStatusRegistry) {
		super(homeStatusRegistry);
	}

	@Override
	public List<TriggerType> getTriggerTypes() {
		// A new list on every call, so callers can add or remove entries without touching the
		// shared constant.
		return new ArrayList<>(TRIGGER_TYPES);
	}
}
