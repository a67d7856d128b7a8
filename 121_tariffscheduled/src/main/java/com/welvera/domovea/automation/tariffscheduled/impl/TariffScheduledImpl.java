/*
 * Models one scheduled tariff automation: it keeps the trigger descriptors, the UIDs of the rules
 * built from them, and the tariff and subscription it is bound to, and reports each change through
 * propertyChanged. The trigger, condition and action wrappers come from the registry that the
 * factory provides, but only when the factory is a TariffScheduledAdmin. On a version-1 upgrade it
 * deletes its rules and has the admin rebuild them from the stored triggers. On version 2 it marks
 * itself obsolete if its tariff measure item no longer exists. Other versions go to the base
 * class.
 */
package com.welvera.domovea.automation.tariffscheduled.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.services.impl.AbstractAutomatism;
import com.welvera.domovea.automation.tariffscheduled.TariffScheduled;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledAdmin;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledRegistry;
import com.welvera.domovea.automation.tariffscheduled.services.impl.TariffScheduledAdminImpl;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

public class TariffScheduledImpl extends AbstractAutomatism implements TariffScheduled {
	/**
	 * Persisted; getters and setters copy it, so the stored collection is never shared with
	 * callers.
	 */
	@PropertyOption(name = "triggers", isPersistable = true)
	private Collection<TriggerDescriptor> triggers;
	@PropertyOption(name = "rules", isPersistable = true)
	private List<String> rules;
	/**
	 * Persisted and also published as a registration property, together with subscriptionUid.
	 */
	@PropertyOption(name = "tariffUid", isPersistable = true, isRegistrationProperty = true)
	private String tariffUid;
	@PropertyOption(name = "subscriptionUid", isPersistable = true, isRegistrationProperty = true)
	private String subscriptionUid;

	/**
	 * Static constants are registered on every instance but never persisted; their values cannot
	 * vary per item.
	 */
	@PropertyOption(name = "automationType", isPersistable = false, isRegistrationProperty = true)
	private static final String ATTRIBUTE_AUTOMATION_TYPE_KEY = "TARIFF_SCHEDULED";
	
	@PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
	private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.AUTOMATION.toString();

	public TariffScheduledImpl(String uid, Map<String, ?> properties, TariffScheduledAdmin factory) {
		super(uid, (Map) properties, (ExtendedFunctionalItemFactory) factory);
		// Items of this kind start out visible.
		this.isVisible = true;
	}
	
	@Override
	public Collection<TriggerDescriptor> getTriggers() {
		// Returns a copy, so callers cannot change the stored triggers, and null stays null.
		return triggers != null ? new ArrayList<TriggerDescriptor>(triggers) : null;
	} 

	@Override
	public List<String> getRules() {
		return rules != null ? new ArrayList<String>(rules) : null;
	}

	@Override
	public String getTariffUid() {
		return this.tariffUid;
	}

	@Override
	public String getSubscriptionUid() {
		return this.subscriptionUid;
	}

	public void setTriggers(Collection<TriggerDescriptor> triggers) {
		//notify property change only if value has changed
		if(this.triggers == null || !this.triggers.equals(triggers)) {
			Collection<TriggerDescriptor> oldValue = this.triggers;
			this.triggers = triggers != null ? new ArrayList<TriggerDescriptor>(triggers) : null;
			propertyChanged("triggers", this.triggers, oldValue, true);
		}
	}
	
	public void setRules(List<String> ruleUIDs) {
		//notify property change only if value has changed
		if(this.rules == null || !this.rules.equals(ruleUIDs)) {
			List<String> oldValue = this.rules;
			this.rules = ruleUIDs != null ? new ArrayList<String>(ruleUIDs) : null;
			propertyChanged("rules", this.rules, oldValue, true);
		}
	}
	
	/**
	 * Unlike setTriggers and setRules, this always notifies, even when the new UID equals the old
	 * one.
	 */
	public void setTariffUid(final String tariffUid) {
		final String oldValue = this.tariffUid;
		this.tariffUid = tariffUid;
		propertyChanged("tariffUid", this.tariffUid, oldValue, true);
	}
	
	public void setSubscriptionUid(final String subscriptionUid) {
		final String oldValue = this.subscriptionUid;
		this.subscriptionUid = subscriptionUid;
		propertyChanged("subscriptionUid", this.subscriptionUid, oldValue, true);
	}

	/**
	 * Rebuilds the rules from the current state. The existing rules are removed first, while the
	 * rule list still holds their UIDs. The list is then emptied, and the admin recreates the
	 * rules from the tariff UID, subscription UID and triggers.
	 */
	private void forceUpdate() throws UpgradeDowngradeException {
		// The registry is null when the factory is not a TariffScheduledAdmin, and that case fails
		// the upgrade.
		TariffScheduledRegistry tariffScheduledRegistry = factory instanceof TariffScheduledAdmin ? ((TariffScheduledAdmin)factory).getTariffScheduledRegistry() : null;
		if(tariffScheduledRegistry != null) {
			logger.info("TariffScheduled " + getUID() + " updating.");
			// Any RuntimeException raised here is wrapped in an UpgradeDowngradeException that
			// names this item, as is an InvalidSyntaxException. That includes a ClassCastException
			// if the factory is not a TariffScheduledAdminImpl.
			try {
				tariffScheduledRegistry.removeRulesCorresponding(rules);
				setRules(new ArrayList<String>());
				((TariffScheduledAdminImpl)factory).setInternal(getTariffUid(), getSubscriptionUid(), getTriggers());
			} catch(RuntimeException | InvalidSyntaxException e) {
				throw new UpgradeDowngradeException("Forcing update " + getUID() + " failed.", e);
			}
			logger.info("TariffScheduled " + getUID() + " updated.");			
		} else {
			throw new UpgradeDowngradeException("TariffScheduledRegistry instance is NULL.");
		}
	}
	
	@Override
	protected TriggerWrapper getTriggerWrapper() {
		// Each wrapper getter returns null when there is no registry, so callers must handle a
		// missing wrapper.
		TariffScheduledRegistry tariffScheduledRegistry = factory instanceof TariffScheduledAdmin ? 
				((TariffScheduledAdmin)factory).getTariffScheduledRegistry() : null;
		return tariffScheduledRegistry != null ? tariffScheduledRegistry.getTriggerWrapper() : null;
	}
	
	@Override
	protected ConditionWrapper getConditionWrapper() {
		TariffScheduledRegistry tariffScheduledRegistry = factory instanceof TariffScheduledAdmin ? 
				((TariffScheduledAdmin)factory).getTariffScheduledRegistry() : null;
		return tariffScheduledRegistry != null ? tariffScheduledRegistry.getConditionWrapper() : null;
	}
	
	@Override
	protected ActionWrapper getActionWrapper() {
		TariffScheduledRegistry tariffScheduledRegistry = factory instanceof TariffScheduledAdmin ? 
				((TariffScheduledAdmin)factory).getTariffScheduledRegistry() : null;
		return tariffScheduledRegistry != null ? tariffScheduledRegistry.getActionWrapper() : null;
	}

	@Override
	public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
		// Version 1 triggers a full rule rebuild, version 2 checks the linked tariff, and any
		// other version is left to the base class.
		switch (toVersion) {
		case 1:
			forceUpdate();
			break;
		case 2:
			// If no TariffMeasureItem with this tariff UID is found, the item is only queued as
			// obsolete here. The admin deletes it later.
			if(!FIUtils.hasItemByUid(tariffUid, TariffMeasureItem.class, bundleContext)) {
				//deleted tariff measure item  
				((TariffScheduledAdminImpl)factory).addToObsoleteItems(uid);
				logDebug("TariffScheduled {} has no associated TariffMeasureItem ({}) anymore, admin will remove it in registerCallBack.", uid, tariffUid);
			}
			break;
		default:
			super.upgradeVersion(toVersion);
			break;
		}
	}
	
	
	
}
