package com.welvera.domovea.automation.homestatus.services;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.homestatus.HomeStatus;

import java.util.Collection;
import java.util.List;

/**
 * interface for HomeStatus registry
 *
 */
public interface HomeStatusRegistry extends AutomationRegistry {

	/**
	 * Update all the rules inside the automation engine corresponding
	 * to this TriggerDescriptor list
	 * 
	 * @param homeStatus the home status of the trigger descriptor
	 * @param triggerDescriptors the trigger descriptor list
	 * @return the list of rules corresponding to the trigger descriptor
	 */
	public List<String> updateRulesCorresponding(
			HomeStatus homeStatus, Collection<TriggerDescriptor> triggerDescriptors);

	/**
	 * Remove all the rules inside the automation engine corresponding
	 * to this homeStatus
	 * 
	 * @param homeStatus the home status of the trigger descriptor
	 */
	public void removeRulesCorresponding(HomeStatus homeStatus);
	
}
