/*
 * Activation stores the bundle context and creates trigger, action and rule wrappers, each bound
 * to this registry. Deactivation clears them again. Updating builds one HOMESTATUS action carrying
 * the item's uid, then either adds rules or updates the item's existing ones through the base
 * class. In both cases the fourth base argument is null. Removing hands the item's rule list to
 * the base class.
 */
package com.welvera.domovea.automation.homestatus.services.impl;

import com.welvera.domovea.automation.commons.action.HomeStatusActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.impl.AbstractAutomationRegistry;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.automation.homestatus.services.HomeStatusManager;
import com.welvera.domovea.automation.homestatus.services.HomeStatusRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Registry of the home status items: each trigger of an item becomes a rule whose single action
 * makes that item the current home status.
 */
@Component(service = HomeStatusRegistry.class)
public class HomeStatusRegistryImpl extends AbstractAutomationRegistry implements HomeStatusRegistry {

	@Activate
	protected void activate(BundleContext bundleContext) {
		setBundleContext(bundleContext);
		setTriggerWrapper(new TriggerHomeStatusWrapperImpl(this));
		setActionWrapper(new ActionHomeStatusWrapperImpl(this));
		setRuleWrapper(new RuleHomeStatusWrapperImpl(this));
	}

	@Deactivate
	protected void deactivate() {
		// Clears in reverse order of activate: the wrappers first, then the bundle context.
		setTriggerWrapper(null);
		setActionWrapper(null);
		setRuleWrapper(null);
		setBundleContext(null);
	}

	@Override
	public List<String> updateRulesCorresponding(HomeStatus homeStatus, Collection<TriggerDescriptor> triggerDescriptors) {
		// A null item is rejected here, while removeRulesCorresponding silently ignores one.
		if (homeStatus == null) {
			throw new IllegalArgumentException("'homeStatus' can not be null.");
		}
		Map<String, String> configuration = new HashMap<>();
		configuration.put(HomeStatusActionConfiguration.CONFIGURATION_PROPERTY_HOMESTATUS_UID, homeStatus.getUID());
		// Exactly one action, with id "1", for every trigger given. When the rule fires, the item
		// whose uid is in the configuration becomes current.
		Collection<ActionDescriptor> actions = Collections.singletonList(new ActionDescriptor("1", ActionType.HOMESTATUS, configuration));
		// A null rule list means the item has no rules yet, so they are added. Any non-null list,
		// even an empty one, takes the update path.
		if (homeStatus.getRules() == null) {
			return addRulesCorresponding(homeStatus.getItemName(), triggerDescriptors, null, actions, homeStatus.getUID());
		}
		return updateRulesCorresponding(homeStatus.getRules(), homeStatus.getItemName(), triggerDescriptors, null, actions, homeStatus.getUID());
	}

	@Override
	public void removeRulesCorresponding(HomeStatus homeStatus) {
		if (homeStatus != null) {
			removeRulesCorresponding(homeStatus.getRules());
		}
	}

	@Override
	public String getHomeStatusManagerUID() {
		// The same constant the home status manager passes to its base class.
		return HomeStatusManager.HOME_STATUS_MANAGER_UID;
	}
}
