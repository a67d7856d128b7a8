/*
 * Declares a registry, built on AutomationRegistry, that works on the rules of each
 * tariff-scheduled item. Updating takes the item and its trigger descriptors and returns the rules
 * as strings. Removal needs only the item.
 */
package com.welvera.domovea.automation.tariffscheduled.services;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.tariffscheduled.TariffScheduled;

import java.util.Collection;
import java.util.List;

public interface TariffScheduledRegistry extends AutomationRegistry{

	public List<String> updateRulesCorresponding( TariffScheduled tariffScheduled, Collection<TriggerDescriptor> triggerDescriptors);


	public void removeRulesCorresponding(TariffScheduled tariffScheduled);

}
