/*
 * Offers the five calendar trigger kinds (one-shot, daily, weekly, monthly, yearly) for
 * tariff-scheduled entries, and hands the registry to AbstractTriggerWrapper when it is built.
 */
package com.welvera.domovea.automation.tariffscheduled.services.impl;

import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.impl.AbstractTriggerWrapper;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledRegistry;
import com.welvera.domovea.automation.tariffscheduled.services.TriggerTariffScheduledWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Trigger wrapper of the TariffScheduled registry: offers the calendar triggers the base wrapper
 * builds.
 */
public class TriggerTariffScheduledWrapperImpl extends AbstractTriggerWrapper implements TriggerTariffScheduledWrapper {

	/**
	 * Arrays.asList gives a fixed-size list, so its entries cannot be added or removed.
	 */
	static final List<TriggerType> TRIGGER_TYPES = Arrays.asList(TriggerType.ONE_SHOT, TriggerType.DAILY,
			TriggerType.WEEKLY, TriggerType.MONTHLY, TriggerType.YEARLY);

	public TriggerTariffScheduledWrapperImpl(TariffScheduledRegistry tariffScheduledRegistry) {
		super(tariffScheduledRegistry);
	}

	@Override
	public List<TriggerType> getTriggerTypes() {
		// A new ArrayList on each call, so a caller that edits its list changes neither
		// TRIGGER_TYPES nor what later callers get.
		return new ArrayList<>(TRIGGER_TYPES);
	}
}
