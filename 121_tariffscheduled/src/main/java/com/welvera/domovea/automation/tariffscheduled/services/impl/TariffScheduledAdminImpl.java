/*
 * Manages one TariffScheduled automation item per tariff as an OSGi component, and keeps each
 * item's rules in step with its triggers through the tariff-scheduled registry. Component
 * configuration sets the cap on trigger descriptors in the registry's trigger wrapper and the
 * default item name prefix. During upgrade, other code hands in UIDs of items whose tariff is gone
 * through addToObsoleteItems. registerCallback removes those items and then announces the admin's
 * UID to the factory listener. unregister withdraws that UID before the base class tears down.
 * Creating, updating and removing an item always go through the registry, so an item's rules are
 * built, rebuilt or dropped together with it.
 */
package com.welvera.domovea.automation.tariffscheduled.services.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.tariffscheduled.TariffScheduled;
import com.welvera.domovea.automation.tariffscheduled.impl.TariffScheduledImpl;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledAdmin;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledRegistry;
import com.welvera.domovea.automation.tariffscheduled.services.config.TariffScheduledConfig;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.impl.AbstractVisibleExtendedFunctionalItemAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;

/**
 * Admin of the TariffScheduled items: one item per tariff, holding the triggers whose rules the
 * registry builds. Items whose tariff is gone are collected during upgrade and removed once the
 * admin's callback is registered.
 */
@Component(service = {})
@Designate(ocd = TariffScheduledConfig.class)
public class TariffScheduledAdminImpl extends AbstractVisibleExtendedFunctionalItemAdmin<TariffScheduled> implements TariffScheduledAdmin {

	// Returned by getPrefixItemUID as the prefix of the UIDs of items this admin creates.
	static final String TARIFF_SCHEDULED_UID_PREFIX = "fim:automation:TariffScheduled:";

	@Reference
	TariffScheduledRegistry tariffScheduledRegistry;

	@Reference
	DomoveaFactoryListener factoryListener;

	// Null until activate runs with a non-null config. getMaximumNumberTriggerDescriptors and
	// createFunctionalItemInternal then fall back to the TariffScheduledConfig constants.
	private TariffScheduledConfig configuration;

	/** UIDs of items whose tariff no longer exists; removed in registerCallback. */
	private final Set<String> obsoleteItems = new HashSet<>();

	public TariffScheduledAdminImpl() {
		super(TARIFF_SCHEDULED_ADMIN_UID);
	}

	@Activate
	protected void activate(ComponentContext cc, TariffScheduledConfig config) {
		// Declarative Services binds the static references before activate, so applyConfig can
		// already reach the registry.
		super.activate(cc);
		applyConfig(config);
	}

	@Modified
	protected void modified(TariffScheduledConfig config) {
		applyConfig(config);
	}

	private void applyConfig(TariffScheduledConfig config) {
		// A null config leaves the previous configuration in place. A non-null one is stored even
		// when no trigger wrapper is there to receive the new cap.
		if (config != null) {
			TriggerWrapper triggerWrapper = (tariffScheduledRegistry != null) ? tariffScheduledRegistry.getTriggerWrapper() : null;
			if (triggerWrapper != null) {
				triggerWrapper.setMaximumNumberTriggerDescriptors(config.maximumNumberTriggerDescriptors());
			}
			configuration = config;
		}
	}

	@Override
	protected void registerCallback() {
		super.registerCallback();
		Set<String> toRemove;
		// The set is copied and cleared under its lock, and remove runs outside it, so registry
		// work never holds the lock. A UID added after the copy waits for the next registration.
		synchronized (obsoleteItems) {
			toRemove = new HashSet<>(obsoleteItems);
			obsoleteItems.clear();
		}
		for (String uid : toRemove) {
			logger.info("TariffScheduled " + uid + " removed: its tariff no longer exists.");
			remove(uid);
		}
		// Added only after the obsolete items are gone, so listeners never see this admin while it
		// still lists them.
		factoryListener.addFactoryUid(getUID());
	}

	@Override
	protected void unregister(boolean clean) {
		// The finally makes the base unregister run even when the listener throws.
		try {
			factoryListener.removeFactoryUid(getUID());
		} finally {
			super.unregister(clean);
		}
	}

	/**
	 * Marks an item for removal once the admin's callback is registered.
	 */
	public void addToObsoleteItems(String uid) {
		synchronized (obsoleteItems) {
			obsoleteItems.add(uid);
		}
	}

	@Override
	public void remove(String uid) {
		// Rules are dropped while the item can still be found by UID. An unknown UID skips this
		// and still goes to the base remove.
		TariffScheduled item = getItemByUid(uid);
		if (item != null) {
			tariffScheduledRegistry.removeRulesCorresponding(item);
		}
		super.remove(uid);
	}

	@Override
	public String set(String tariffUid, Collection<TriggerDescriptor> triggers) throws InvalidSyntaxException {
		// The tariff is looked up only for its subscription UID. An unknown tariff fails here with
		// IllegalArgumentException, before any item is touched.
		TariffMeasureItem tariff = FIUtils.getItemByUid(tariffUid, TariffMeasureItem.class, bundleContext);
		if (tariff == null) {
			throw new IllegalArgumentException("No tariff with uid " + tariffUid + ".");
		}
		return setInternal(tariffUid, tariff.getSubscriptionUid(), triggers);
	}

	/**
	 * Updates the item of the tariff with the triggers (and rebuilds its rules), or creates it.
	 *
	 * @return the UID of the item
	 */
	public String setInternal(String tariffUid, String subscriptionUid, Collection<TriggerDescriptor> triggers) throws InvalidSyntaxException {
		// Items are found by their tariff UID property, which is what keeps one item per tariff.
		TariffScheduled item = FIUtils.getItemByKeyValue(TariffScheduled.PROPERTY_TARIFF_UID, tariffUid, TariffScheduled.class, bundleContext);
		if (item == null) {
			Map<String, Object> properties = new TreeMap<>();
			properties.put(TariffScheduled.PROPERTY_TARIFF_UID, tariffUid);
			properties.put(TariffScheduled.PROPERTY_SUBSCRIPTION_UID, subscriptionUid);
			properties.put(TariffScheduled.PROPERTY_TRIGGERS, triggers);
			// On creation the triggers travel as a property. The method returns null if create
			// yields no item.
			item = create(functionalItemClass().getName(), properties);
			return item != null ? item.getUID() : null;
		}
		// The rules are rebuilt from the new triggers first. Only a TariffScheduledImpl stores the
		// triggers and the returned rule ids, while the subscription is updated on any
		// implementation.
		List<String> rules = tariffScheduledRegistry.updateRulesCorresponding(item, triggers);
		if (item instanceof TariffScheduledImpl) {
			((TariffScheduledImpl) item).setTriggers(triggers);
			((TariffScheduledImpl) item).setRules(rules);
		}
		item.setSubscriptionUid(subscriptionUid);
		return item.getUID();
	}

	@Override
	public List<TriggerType> getTriggerTypes() {
		// Returns an empty list when the registry or its trigger wrapper is missing, so callers
		// need not check for null.
		TriggerWrapper triggerWrapper = (tariffScheduledRegistry != null) ? tariffScheduledRegistry.getTriggerWrapper() : null;
		return (triggerWrapper != null) ? triggerWrapper.getTriggerTypes() : new ArrayList<>();
	}

	@Override
	public List<String> getConfigurationMetadataForTriggerType(TriggerType triggerType) {
		TriggerWrapper triggerWrapper = (tariffScheduledRegistry != null) ? tariffScheduledRegistry.getTriggerWrapper() : null;
		return (triggerWrapper != null) ? triggerWrapper.getConfigurationMetadata(triggerType) : new ArrayList<>();
	}

	@Override
	public int getMaximumNumberTriggerDescriptors() {
		// Before activation this gives the default constant from TariffScheduledConfig.
		return (configuration != null) ? configuration.maximumNumberTriggerDescriptors() : TariffScheduledConfig.MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS;
	}

	@Override
	public TariffScheduledRegistry getTariffScheduledRegistry() {
		return tariffScheduledRegistry;
	}

	@Override
	public void reset() {
		cleanAll();
	}

	@Override
	protected String getPrefixItemUID() {
		return TARIFF_SCHEDULED_UID_PREFIX;
	}

	@Override
	protected void restoreFunctionalItem(String uid, BundleContext bc) {
		try {
			// Restored with null properties. A SecurityException is logged and that item is
			// skipped, so one bad item does not stop the others from being restored.
			registerFunctionalItem(new TariffScheduledImpl(uid, null, this), bc);
		} catch (SecurityException ex) {
			logger.error("Error restoring tariffScheduled " + uid + ".", ex);
		}
	}

	@Override
	protected Class<TariffScheduled> functionalItemClass() {
		return TariffScheduled.class;
	}

	@Override
	protected FunctionalItemTypeEnum getFunctionalItemType(TariffScheduled item) {
		return FunctionalItemTypeEnum.AUTOMATION;
	}

	@Override
	protected TariffScheduled createFunctionalItemInternal(String className, Map<String, ?> configurationProperties) {
		checkFunctionalItemsClass(className);
		// Copies the caller's map, so it is never changed here, and treats a null map as empty.
		Map<String, Object> properties = new TreeMap<>((configurationProperties != null) ? configurationProperties : new TreeMap<>());
		String prefix = (configuration != null) ? configuration.tariffScheduledNamePrefix() : TariffScheduledConfig.TARIFF_SCHEDULED_NAME_PREFIX;
		// The default name is the prefix followed by the tariff UID. With prefix P and tariff "t1"
		// it is "Pt1"; with no tariff UID property it ends in "null".
		if (properties.get("itemName") == null) {
			properties.put("itemName", prefix + properties.get(TariffScheduled.PROPERTY_TARIFF_UID));
		}
		// A supplied "uid" is kept; otherwise a fresh UID is made from the prefix.
		String itemUID = properties.containsKey("uid") ? properties.get("uid").toString() : createItemUID();
		TariffScheduledImpl result = new TariffScheduledImpl(itemUID, properties, this);
		// Rules are built from the triggers the new item read from its properties, so a new item
		// starts with its rules in place.
		result.setRules(tariffScheduledRegistry.updateRulesCorresponding(result, result.getTriggers()));
		return result;
	}
}
