/*
 * OSGi component that creates, updates, removes and resets home status functional items, using
 * limits and defaults from HomeStatusConfig. Activation applies the configuration. The
 * registration callback then records the factory UID with the factory listener, tops up the
 * default home statuses, makes the lowest-UID status current if none is, and registers this object
 * for GPS-coordinate property changes. Each create and update asks the home status registry to
 * recompute the rules for the item's triggers, and removal drops those rules before the base
 * removal. On each GPS event, statuses with coordinates are updated again on the thread pool.
 */
package com.welvera.domovea.automation.homestatus.services.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.automation.homestatus.enums.HomeStatusState;
import com.welvera.domovea.automation.homestatus.impl.HomeStatusImpl;
import com.welvera.domovea.automation.homestatus.services.HomeStatusFactory;
import com.welvera.domovea.automation.homestatus.services.HomeStatusManager;
import com.welvera.domovea.automation.homestatus.services.HomeStatusRegistry;
import com.welvera.domovea.automation.homestatus.services.config.HomeStatusConfig;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.welvera.domovea.utils.services.PropertyAsFieldMetadata;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemFactory;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;

/**
 * Service to manage the home status.
 */
@Component(service = {})
@Designate(ocd = HomeStatusConfig.class)
public class HomeStatusFactoryImpl extends AbstractExtendedFunctionalItemFactory<HomeStatus>
		implements HomeStatusFactory, EventHandler {

	/** The thread pool manager. */
	@Reference
	ThreadPoolManager threadPoolManager;

	/** The home status registry. */
	@Reference
	HomeStatusRegistry homeStatusRegistry;

	/** The domovea factory listener. */
	@Reference
	DomoveaFactoryListener factoryListener;

	/** The bind GpsCoordinates event handler. */
	private ServiceRegistration<?> eventHandlerRegGpsCoordinates;

	/** The home status prefix name. */
	private String homeStatusNamePrefix = HomeStatusConfig.HOME_STATUS_NAME_PREFIX;

	/** The number of default home status. */
	private int numberDefaultHomeStatus = HomeStatusConfig.NUMBER_DEFAULT_HOME_STATUS;

	/** The maximum number of home status. */
	private int maximumNumberHomeStatus = HomeStatusConfig.MAXIMUM_NUMBER_HOME_STATUS;

	/** The names of the default home status. */
	private String[] defaultHomeStatusNames;

	/** The icons of the default home status. */
	private String[] defaultHomeStatusIcons;

	/** The prefix UID. */
	static final String HOME_STATUS_UID_PREFIX = "fim:automation:HomeStatus:";

	/** The permission key for administrating home status. */
	public static final String ADMIN_HOMESTATUS_PERM_KEY = "ADMIN_HOMESTATUS";

	/** Key for the icon in property itemdata */
	static final String ITEMDATA_KEY_ICON = "icon";

	/** Service to manage the home status. */
	@Reference
	HomeStatusManager homeStatusManager;

	/** The SequenceAdmin service. */
	@Reference
	SequenceAdmin sequenceAdmin;

	// Last applied configuration. The two getMaximum getters read from it and fall back to the
	// HomeStatusConfig constants while it is still null.
	private HomeStatusConfig configuration;

	/** Constructor. */
	public HomeStatusFactoryImpl() {
		super("fim:automation:HomeStatusFactory");
	}

	/**
	 * Process activate.
	 * 
	 * @param cc the context
	 */
	@Activate
	protected void activate(ComponentContext cc, HomeStatusConfig config) {
		logger.debug("HomeStatusFactoryImpl activating");
		super.activate(cc);
		// Applied after the base activation. This sets the default count, names, icons, maximum
		// and prefix that createDefaultHomeStatus and createFunctionalItemInternal read.
		this.applyHomeStatusConfig(config);
		logger.debug("HomeStatusFactoryImpl activated");
	}

	@Override
	protected void registerCallback() {
		logger.debug("HomeStatusFactoryImpl callback activating");
		super.registerCallback();
		this.factoryListener.addFactoryUid(getUID());
		// Defaults are created before enableHomeStatus so it has items to pick from. Passing false
		// keeps a current status that already exists.
		this.createDefaultHomeStatus();
		this.enableHomeStatus(false);
		registerEventHandler();
		logger.debug("HomeStatusFactoryImpl callback ending");
	}

	@Override
	protected void unregister(boolean clean) {
		// The finally block ensures the base unregister still runs if removing the UID from the
		// factory listener throws.
		try {
			this.factoryListener.removeFactoryUid(getUID());
		} finally {
			super.unregister(clean);
		}
	}

	/**
	 * Process deactivate.
	 */
	@Override
	@Deactivate
	protected void deactivate() {
		super.deactivate();
		// Clearing the field after unregistering lets registerEventHandler register again, because
		// it only acts when the field is null.
		if (this.eventHandlerRegGpsCoordinates != null) {
			this.eventHandlerRegGpsCoordinates.unregister();
			this.eventHandlerRegGpsCoordinates = null;
		}
	}

	@Override
	public Map<String, ?> getAttributes() {
		// The base attributes are copied into a new map, so adding "isVisible" does not alter the
		// map the base returned.
		Map<String, Object> result = new HashMap<>(super.getAttributes());
		result.put("isVisible", Boolean.TRUE);
		return result;
	}

	private void applyHomeStatusConfig(HomeStatusConfig config) {
		if (config != null) {

			if (this.numberDefaultHomeStatus != (config.numberDefaultHomeStatus())) {
				this.numberDefaultHomeStatus = config.numberDefaultHomeStatus();
				this.logger.info("New value for numberDefaultHomeStatus : " + this.numberDefaultHomeStatus);
			}

			// Arrays are compared by reference, so any new array instance from the configuration
			// replaces the field, even with equal contents.
			if (this.defaultHomeStatusNames != (config.defaultHomeStatusNames())) {
				this.defaultHomeStatusNames = config.defaultHomeStatusNames();
				this.logger.info("New value for defaultHomeStatusNames : " + this.defaultHomeStatusNames);
			}

			if (this.defaultHomeStatusIcons != (config.defaultHomeStatusIcons())) {
				this.defaultHomeStatusIcons = config.defaultHomeStatusIcons();
				this.logger.info("New value for defaultHomeStatusIcons : " + this.defaultHomeStatusIcons);
			}

			if (this.maximumNumberHomeStatus != (config.maximumNumberHomeStatus())) {
				this.maximumNumberHomeStatus = config.maximumNumberHomeStatus();
				this.logger.info("New value for maximumNumberHomeStatus : " + this.maximumNumberHomeStatus);
			}

			// A null prefix from the configuration is stored as it is. Otherwise the prefix is
			// only replaced when it differs from the current value.
			if (config.homeStatusNamePrefix() == null
					|| !config.homeStatusNamePrefix().equals(this.homeStatusNamePrefix)) {
				this.homeStatusNamePrefix = config.homeStatusNamePrefix();
				this.logger.info("New value for homeStatusNamePrefix : " + this.homeStatusNamePrefix);
			}

			// The trigger limit is not kept in a field here. It is pushed to the registry's
			// trigger wrapper, and if no wrapper exists yet, this call does not apply it.
			TriggerWrapper triggerWrapper = this.homeStatusRegistry.getTriggerWrapper();
			if (triggerWrapper != null) {
				triggerWrapper.setMaximumNumberTriggerDescriptors(config.maximumNumberTriggerDescriptors());
			}

			this.configuration = config;
		}
	}

	/**
	 * On modification of bundle configuration.
	 * 
	 * @param config - the configuration.
	 */
	@Modified
	protected void modified(HomeStatusConfig config) {
		this.applyHomeStatusConfig(config);
	}

	/**
	 * This method allows to create default home status.
	 */
	private void createDefaultHomeStatus() {
		Map<String, Object> properties;
		int count = this.getHomeStatusCount();
		// The count starts from the persisted "items" list, so only the missing defaults are
		// created. For example, with 2 stored items and a default of 4, the loop runs for counts 2
		// and 3 and takes names[2], names[3], icons[2] and icons[3].
		while (count < this.numberDefaultHomeStatus) {
			properties = new HashMap<>();
			// Default statuses are marked non-removable, so remove() rejects them.
			properties.put("isRemovable", Boolean.FALSE);
			

			// If the names or icons array is shorter than the count, the item is created without
			// that property instead of failing.
			if (this.defaultHomeStatusNames != null && this.defaultHomeStatusNames.length > count) {
				properties.put("itemName", this.defaultHomeStatusNames[count]);
			}
			
			if (this.defaultHomeStatusIcons != null && this.defaultHomeStatusIcons.length > count) {
				Map<String, String> itemData = new HashMap<String, String>(1);
				itemData.put(ITEMDATA_KEY_ICON, this.defaultHomeStatusIcons[count]);
				properties.put("itemData", itemData);
			}
			create(HomeStatus.class.getName(), properties);
			count++;
		}
	}

	/**
	 * Enable a home status (by default, the first one)
	 * 
	 * @param forceNewCurrentHomeStatus If TRUE, set always a current home status
	 *                                  Otherwise set a home status if the current
	 *                                  one is null
	 */
	private void enableHomeStatus(boolean forceNewCurrentHomeStatus) {
		HomeStatus hs = this.homeStatusManager.getCurrentHomeStatus();
		// With false, an existing current status is kept. With true, the choice is always redone.
		if (forceNewCurrentHomeStatus || hs == null) {
			// get all home status
			Set<HomeStatus> lsHomeStatus = this.homeStatusManager.getAllItems();
			if (!lsHomeStatus.isEmpty()) {
				// check if there are home status to enable
				Stream<HomeStatus> streamHs = lsHomeStatus.stream()
						.sorted((hs1, hs2) -> hs1.getUID().compareTo(hs2.getUID()));
				HomeStatus firstHomeStatus = streamHs.findFirst().orElse(null);
				if (firstHomeStatus != null) {
					this.homeStatusManager.setCurrentHomeStatus(firstHomeStatus.getUID());
				}
			}
		}
	}

	@Override
	public void remove(String homeStatusUID) {
		// The permission check runs before the lookup. An unknown UID then returns without any
		// effect.
		this.checkFIPermission(ADMIN_HOMESTATUS_PERM_KEY, "EXEC");

		HomeStatus result = this.homeStatusManager.getItemByUid(homeStatusUID);
		if (result != null) {
			if (!result.getIsRemovable()) {
				throw new RejectedExecutionException("Home status not removable : " + homeStatusUID);
			}
			// The state is read before removal because the item is gone afterwards. If it was the
			// enabled one, the lowest-UID remaining status is forced current.
			boolean isEnable = HomeStatusState.ENABLE.equals(result.getState());
			this.removeHomeStatus(result);
			// activate the first home status if the current home status is removed
			if (isEnable) {
				this.enableHomeStatus(true);
			}
		}
	}

	private void removeHomeStatus(HomeStatus item) {
		if (item != null) {
			// The rules matching the item are dropped from the registry before the base removes
			// the item itself.
			this.homeStatusRegistry.removeRulesCorresponding(item);
			super.remove(item.getUID());
		}
	}

	@Override
	public synchronized void cleanAll() {
		if (this.homeStatusManager != null) {
			// deletion of home status
			Set<HomeStatus> items = this.homeStatusManager.getAllItems();
			if (items != null) {
				for (HomeStatus homeStatus : items) {
					removeHomeStatus(homeStatus);
				}
			}
		}
	}

	@Override
	protected String getPrefixItemUID() {
		return HOME_STATUS_UID_PREFIX;
	}

	@Override
	protected void restoreFunctionalItem(String uid, BundleContext bc) {
		try {
			// Items are rebuilt from their UID with null configuration properties. A
			// SecurityException is logged and skipped, and other exceptions propagate.
			HomeStatusImpl item = new HomeStatusImpl(uid, null, this, this.sequenceAdmin);
			registerFunctionalItem(item, bc);
		} catch (SecurityException ex) {
			this.logger.error("Error restoring sequence " + uid + ".", ex);
		}
	}

	@Override
	protected Class<HomeStatus> functionalItemClass() {
		return HomeStatus.class;
	}

	@Override
	protected FunctionalItemTypeEnum getFunctionalItemType(HomeStatus item) {
		return FunctionalItemTypeEnum.AUTOMATION;
	}

	@Override
	protected HomeStatus createFunctionalItemInternal(String className, Map<String, ?> configurationProperties) {

		this.checkFIPermission(ADMIN_HOMESTATUS_PERM_KEY, "EXEC");
		this.checkFunctionalItemsClass(className);

		// The limit is checked against the persisted "items" list. With a maximum of 8, an eighth
		// existing UID blocks the ninth create. When no list exists yet, creation is rejected only
		// if the maximum is 0.
		List<String> guids = (List<String>) this.loadProperty("items");
		if ((guids != null && guids.size() >= this.maximumNumberHomeStatus)
				|| (guids == null && (this.maximumNumberHomeStatus == 0))) {
			throw new RejectedExecutionException(
					"Home status not created. Number maximum of home status : " + this.maximumNumberHomeStatus);
		}
		// A "uid" in the properties is reused as the item UID; otherwise a new UID is generated
		// from the prefix.
		String itemUID = (configurationProperties != null && configurationProperties.containsKey("uid"))
				? configurationProperties.get("uid").toString()
				: createItemUID();
		HomeStatusImpl result = new HomeStatusImpl(itemUID, configurationProperties, this, this.sequenceAdmin);
		// Rules are computed from the new item's own triggers and stored on it before the base
		// receives the item.
		List<String> rules = this.homeStatusRegistry.updateRulesCorresponding(result, result.getTriggers());
		result.setRules(rules);
		return result;
	}

	@Override
	protected Map<String, FieldMetadata> addMetadataFields(PropertyAsFieldMetadata type) {
		// The base fields are always requested with NONE, whatever type was passed. The
		// FunctionalItemWithName properties are then merged in, replacing fields with the same
		// key.
		Map<String, FieldMetadata> fields = super.addMetadataFields(PropertyAsFieldMetadata.NONE);
		// Add Properties of FunctionalItemWithName
		ItemMetadata itemNameMetadata = this.fiAdminSpi.getItemMetadata(FunctionalItemWithName.class);
		Map<String, ? extends FieldMetadata> itemNameProperties = itemNameMetadata.getProperties();
		fields.putAll(itemNameProperties);
		return fields;
	}

	private int getHomeStatusCount() {
		List<String> guids = (List<String>) this.loadProperty("items");
		return guids != null ? guids.size() : 0;
	}

	@Override
	public HomeStatus update(String homeStatusUID, String name, Collection<TriggerDescriptor> triggers) {

		this.checkFIPermission(ADMIN_HOMESTATUS_PERM_KEY, "EXEC");
		HomeStatus result = this.homeStatusManager.getItemByUid(homeStatusUID);
		if (result != null) {
			// Rules are recomputed for any found item, but only a HomeStatusImpl stores the new
			// triggers and rules. The name is set in every found case, and an unknown UID returns
			// null.
			List<String> rules = this.homeStatusRegistry.updateRulesCorresponding(result, triggers);
			if (result instanceof HomeStatusImpl) {
				((HomeStatusImpl) result).setTriggers(triggers);
				((HomeStatusImpl) result).setRules(rules);
			}
			result.setItemName(name);
		}
		return result;
	}

	@Override
	public List<TriggerType> getTriggerTypes() {
		// Returns an empty list when either the registry or its trigger wrapper is absent. The
		// next method follows the same rule.
		TriggerWrapper triggerWrapper = this.homeStatusRegistry != null ? this.homeStatusRegistry.getTriggerWrapper()
				: null;
		return triggerWrapper != null ? triggerWrapper.getTriggerTypes() : new ArrayList<TriggerType>();
	}

	@Override
	public List<String> getConfigurationMetadataForTriggerType(TriggerType triggerType) {
		TriggerWrapper triggerWrapper = this.homeStatusRegistry != null ? this.homeStatusRegistry.getTriggerWrapper()
				: null;
		return triggerWrapper != null ? triggerWrapper.getConfigurationMetadata(triggerType)
				: new ArrayList<String>();
	}

	@Override
	public void handleEvent(Event event) {
		// A snapshot of the items is taken on the event thread, so the background task iterates a
		// fixed set. Each status with GPS coordinates goes back through update with its unchanged
		// name and triggers, which rebuilds its rules.
		Set<HomeStatus> items = new HashSet<>(this.homeStatusManager.getAllItems());
		if (!items.isEmpty()) {
			this.threadPoolManager.execute(() -> {
				for (HomeStatus homeStatus : items) {
					if (homeStatus.hasGpsCoordinates()) {
						this.update(homeStatus.getUID(), homeStatus.getItemName(), homeStatus.getTriggers());
					}
				}
			}, "Thread updating homestatus after GPS Coordinates changed");
		}
	}

	/**
	 * Get the event filter to listen the event
	 * 
	 * @return the event filter
	 */
	private String getEventFilter() {
		// The filter combines three equality conditions with AND: the settings manager UID, the
		// FunctionalItem object class, and the changed property name "gpsCoordinates".
		Collection<String> conditions = new ArrayList<>();
		conditions.add(LdapFilterUtils.stringEqual("uid", "fim:users:settings:manager"));
		conditions.add(LdapFilterUtils.stringEqual("objectClass", FunctionalItem.class.getName()));
		conditions.add(LdapFilterUtils.stringEqual("property.name", "gpsCoordinates"));
		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}

	/**
	 * Register the event handler for the OSGI events.
	 */
	private void registerEventHandler() {
		// The handler is registered at most once until deactivate clears the field, and it listens
		// only to property-changed events that match the filter.
		if (this.eventHandlerRegGpsCoordinates == null) {
			Dictionary<String, String> props = new Hashtable<String, String>();
			props.put("event.filter", getEventFilter());
			props.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
			this.eventHandlerRegGpsCoordinates = this.bundleContext.registerService(EventHandler.class, this, props);
		}
	}

	public int getMaximumNumberHomeStatus() {
		// Reads the stored configuration rather than the field used by
		// createFunctionalItemInternal. The two agree once a configuration has been applied.
		return configuration != null ? configuration.maximumNumberHomeStatus()
				: HomeStatusConfig.MAXIMUM_NUMBER_HOME_STATUS;
	}

	public int getMaximumNumberTriggerDescriptors() {
		return configuration != null ? configuration.maximumNumberTriggerDescriptors()
				: HomeStatusConfig.MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS;
	}

	@Override
	public void reset() {
		// Everything is removed, the defaults are recreated, and then the lowest-UID status is
		// forced current even if another one was current before.
		this.cleanAll();
		this.createDefaultHomeStatus();
		this.enableHomeStatus(true);
	}
	
	@Override
	public HomeStatusRegistry getHomeStatusRegistry() {
		return this.homeStatusRegistry;
	}
}
