/*
 * Mirrors the home status registry, but for tariff switching. Activation wires the bundle context
 * and three wrappers bound to this registry, and deactivation clears them. Updating builds a
 * single TARIFF action that carries both the tariff uid and the subscription uid. It then adds or
 * updates the item's rules through the base class, passing null as the fourth argument.
 */
package com.welvera.domovea.automation.tariffscheduled.services.impl;

import com.welvera.domovea.automation.commons.action.TariffActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.impl.AbstractAutomationRegistry;
import com.welvera.domovea.automation.tariffscheduled.TariffScheduled;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledRegistry;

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
 * Registry of the TariffScheduled items: each trigger of an item becomes a rule whose single action
 * switches to the item's tariff of its subscription.
 */
@Component(service = TariffScheduledRegistry.class)
public class TariffScheduledRegistryImpl extends AbstractAutomationRegistry implements TariffScheduledRegistry {

	@Activate
	protected void activate(BundleContext bundleContext) {
		setBundleContext(bundleContext);
		setTriggerWrapper(new TriggerTariffScheduledWrapperImpl(this));
		setActionWrapper(new ActionTariffScheduledWrapperImpl(this));
		setRuleWrapper(new RuleTariffScheduledWrapperImpl(this));
	}

	@Deactivate
	protected void deactivate() {
		// Wrappers are cleared before the bundle context, the reverse of activate.
		setTriggerWrapper(null);
		setActionWrapper(null);
		setRuleWrapper(null);
		setBundleContext(null);
	}

	@Override
	public List<String> updateRulesCorresponding(TariffScheduled tariffScheduled, Collection<TriggerDescriptor> triggerDescriptors) {
		// A null item is rejected, while removal of a null item is a no-op.
		if (tariffScheduled == null) {
			throw new IllegalArgumentException("'tariffScheduled' can not be null.");
		}
		Map<String, String> configuration = new HashMap<>();
		// Both uids are copied as the item returns them. HashMap accepts null values, so a null
		// uid is stored rather than refused here.
		configuration.put(TariffActionConfiguration.CONFIGURATION_PROPERTY_TARIFF_UID, tariffScheduled.getTariffUid());
		configuration.put(TariffActionConfiguration.CONFIGURATION_PROPERTY_SUBSCRIPTION_UID, tariffScheduled.getSubscriptionUid());
		// One action, with id "1", is shared by every rule built from the triggers.
		Collection<ActionDescriptor> actions = Collections.singletonList(new ActionDescriptor("1", ActionType.TARIFF, configuration));
		// A null rule list means no rules exist yet, so new ones are added. A non-null list, even
		// an empty one, is updated instead.
		if (tariffScheduled.getRules() == null) {
			return addRulesCorresponding(tariffScheduled.getItemName(), triggerDescriptors, null, actions, tariffScheduled.getUID());
		}
		return updateRulesCorresponding(tariffScheduled.getRules(), tariffScheduled.getItemName(), triggerDescriptors, null, actions, tariffScheduled.getUID());
	}

	@Override
	public void removeRulesCorresponding(TariffScheduled tariffScheduled) {
		if (tariffScheduled != null) {
			removeRulesCorresponding(tariffScheduled.getRules());
		}
	}

	@Override
	public String getHomeStatusManagerUID() {
		// Returns a fixed text uid rather than a constant. It is the same for every instance and
		// is read from no configuration.
		return "fim:automation:HomeStatusManager";
	}
}
