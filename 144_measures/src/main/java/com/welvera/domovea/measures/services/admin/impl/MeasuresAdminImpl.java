/*
 * Manages measure items as an OSGi component. It validates limits and links, builds each item by
 * reflection from an implementation class, and restores persisted items from their stored class
 * name. Limits come from MeasuresAdminConfig through activate and modified; the currency, the gas
 * conversion rate and the automatic-creation flag are persisted, reloaded by loadData and given
 * defaults in registerCallback. A bundle tracker, opened in registerCallback and closed in
 * deactivate, supplies subscription templates and per-device measure configurations. When the
 * tracker reports an extender, the component registers itself as a filtered handler for device
 * CRUD events, then creates or removes measures for each device. A second registration follows the
 * system status property: device handling is dropped while resetting and restored when active.
 * Device measure creation and per-target database cleanup run in order on one background thread.
 */
package com.welvera.domovea.measures.services.admin.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.measures.configuration.MeasureTypeBean;
import com.welvera.domovea.measures.configuration.SubscriptionTemplateBean;
import com.welvera.domovea.measures.configuration.xml.Adapter;
import com.welvera.domovea.measures.configuration.xml.MeasureConfiguration;
import com.welvera.domovea.measures.configuration.xml.MeasuresDeviceConfiguration;
import com.welvera.domovea.measures.configuration.xml.SubscriptionConfiguration;
import com.welvera.domovea.measures.configuration.xml.TariffConfiguration;
import com.welvera.domovea.measures.enums.EnergyType;
import com.welvera.domovea.measures.services.BinaryMeasureItem;
import com.welvera.domovea.measures.services.DeviceMeasureItem;
import com.welvera.domovea.measures.services.EnergyMeasureItem;
import com.welvera.domovea.measures.services.GenericMeasureItem;
import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.measures.services.MinMaxMeasureItem;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.measures.services.configuration.impl.JsonMeasureType;
import com.welvera.domovea.measures.services.configuration.impl.MeasureConfigurationFactory;
import com.welvera.domovea.measures.services.configuration.impl.MeasuresAdminConfig;
import com.welvera.domovea.measures.services.impl.BinaryMeasureItemImpl;
import com.welvera.domovea.measures.services.impl.EnergyMeasureItemImpl;
import com.welvera.domovea.measures.services.impl.GenericMeasureItemImpl;
import com.welvera.domovea.measures.services.impl.MinMaxMeasureItemImpl;
import com.welvera.domovea.measures.services.impl.SubscriptionMeasureItemImpl;
import com.welvera.domovea.measures.services.impl.TariffMeasureItemImpl;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.services.StatisticsService;
import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.MathUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.PropertyAsFieldMetadata;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItem;
import com.welvera.domovea.utils.services.impl.AbstractVisibleExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.database.aggregate.services.AggregatorAdmin;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.services.MeasureAdmin;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.SupportedClasses;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;

/**
 * Pairs each measure interface with an implementation class; getImplementationClass scans the
 * available implementations and takes the first one assignable to the requested interface.
 */
@SupportedClasses(value = { EnergyMeasureItem.class, SubscriptionMeasureItem.class, TariffMeasureItem.class,
		MinMaxMeasureItem.class, BinaryMeasureItem.class, GenericMeasureItem.class }, implementations = {
				EnergyMeasureItemImpl.class, SubscriptionMeasureItemImpl.class, TariffMeasureItemImpl.class,
				MinMaxMeasureItemImpl.class, BinaryMeasureItemImpl.class, GenericMeasureItemImpl.class })
@Component(service = {}, immediate = true)
@Designate(ocd = MeasuresAdminConfig.class)
public class MeasuresAdminImpl extends
		AbstractVisibleExtendedFunctionalItemAdmin<MeasureItem> implements MeasuresAdmin, EventHandler {

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private MeasureAdmin persistenceMeasureAdmin;

	@Reference
	private AggregatorAdmin persistenceAggregatorAdmin;

	@Reference
	private StorageSetAdmin storageSetAdmin;
	
	// Gets this admin's UID in registerCallback and loses it in unregister(boolean).
	@Reference
	DomoveaFactoryListener factoryListener;

	// With a core size of zero and an unbounded LinkedBlockingQueue, tasks are queued, never
	// rejected, and the single worker thread ends after KEEP_ALIVE_TIME seconds without work.
	private static final int MINIMUM_POOL_SIZE = 0;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 60L;
    // At most one worker thread: submitted tasks run one after another.
    private ExecutorService executorService = new ThreadPoolExecutor(MINIMUM_POOL_SIZE,
                                                                         MAXIMUM_POOL_SIZE,
                                                                         KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                                                                         new LinkedBlockingQueue<Runnable>(),
                                                                         new ThreadFactoryBuilder().setNameFormat("Thread for MeasuresAdmin - %d").build());

	// Non-null only between registerCallback and deactivate, which is why every reader checks it
	// for null first.
	private MeasureConfigurationExtenderBundleTracker measureConfigurationExtenderBundleTracker;
	// Optional and dynamic, so it may turn null at any time through unbindStatisticsService.
	private StatisticsService statisticsService;

	// Last non-null configuration applied; while it is null the getMax getters return the same
	// defaults as the fields below.
	private MeasuresAdminConfig configuration;

	public static final String ADMIN_MEASURES_PERM_KEY = "ADMIN_MEASURES";

	// The creation checks and checkRangeBetweenDate read these fields, not the getters;
	// applyMeasuresAdminConfig keeps both in step.
	private int maxItemsPerRequest = 500;

	private int maxNumberOfMeasures = 100;

	private int maxNumberOfTariffPerSubscription = 10;

	private int maxNumberOfSubscription = 10;

	// LDAP equality pattern: formatting it with "subscriptionUid" and "S1" gives
	// "(subscriptionUid=S1)".
	private static final String MEASURE_TYPE_FILTER = "(%s=%s)";

	// Properties saved.
	//
	private Double gasConversionRate; // Conversion rate Energy / Gas

	private String currencyCode;

	// Boxed so that null means "neither loaded nor defaulted yet"; registerCallback turns a
	// remaining null into TRUE.
	private Boolean automaticMeasureCreation;

	// True only while reset runs; cleanDatabaseByTarget submits nothing then, because reset wipes
	// the database anyway.
	private boolean isResetting;

	// Stays null until the first measureExtenderAdded or measureExtenderRemoved, after which it is
	// always a list.
	private Collection<SubscriptionTemplateBean> subscriptionTemplates;

	private Collection<MeasureTypeBean> measureTypes;

	// Non-null exactly while the device CRUD handler is registered; the subscribe methods test it
	// so that a handler is never registered twice.
	private ServiceRegistration<EventHandler> eventDeviceFactorySR;
	private ServiceRegistration<EventHandler> eventDomoveaStatus;
	// Number of decimals allowed for the gas rate: 1.25 is accepted, 1.255 is rejected by
	// setGasConversionRate.
	private static final int GAS_CONVERSION_RATE_PRECISION = 2;

	public MeasuresAdminImpl() {
		super("fim:measures:MeasuresAdmin");
	}

	@Activate
	protected void activate(final ComponentContext cc, final MeasuresAdminConfig config) {
		logger.debug("MeasuresAdminImpl activating");
		super.activate(cc);
		applyMeasuresAdminConfig(config);
		logger.debug("MeasuresAdminImpl activated");
	}

	@Modified
	protected void modified(final MeasuresAdminConfig config) {
		applyMeasuresAdminConfig(config);
	}

	@Override
	protected void deactivate() {
		if (measureConfigurationExtenderBundleTracker != null) {
			measureConfigurationExtenderBundleTracker.close();
			measureConfigurationExtenderBundleTracker = null;
		}
		
		super.deactivate();
	}

	@CoverageIgnore(reason = "trivial")
	public MeasureAdmin getMeasureAdmin() {
		return persistenceMeasureAdmin;
	}

	@CoverageIgnore(reason = "trivial")
	public AggregatorAdmin getAggregatorAdmin() {
		return persistenceAggregatorAdmin;
	}

	// Dynamic optional reference, so unbinding goes through the named unbind method rather than a
	// component restart.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindStatisticsService")
	@CoverageIgnore(reason = "trivial")
	public void bindStatisticsService(final StatisticsService statisticsService) {
		this.statisticsService = statisticsService;
	}

	@CoverageIgnore(reason = "trivial")
	public void unbindStatisticsService(final StatisticsService statisticsService) {
		this.statisticsService = null;
	}

	@CoverageIgnore(reason = "trivial")
	public StatisticsService getStatisticsService() {
		return statisticsService;
	}

	@Override
	protected void registerCallback() {
		logger.debug("MeasuresAdminImpl callback activating");
		super.registerCallback();

		if (gasConversionRate == null) {
			// The gas rate falls back to the default constant when nothing was persisted.
			gasConversionRate = DEFAULT_GAS_CONVERSION_RATE;
		}

		if (currencyCode == null) {
			// Currency.getInstance checks the ISO code, so the stored value is always a valid
			// code, here EUR.
			currencyCode = Currency.getInstance("EUR").getCurrencyCode();
		}

		if (automaticMeasureCreation == null) {
			automaticMeasureCreation = Boolean.TRUE;
		}

		// Snapshot of the factory's measure types; isMeasureTypeAvailable and getMeasureTypes read
		// this snapshot, not the factory.
		measureTypes = getMeasureTypesInternal();

		factoryListener.addFactoryUid(getUID());

		// The tracker is handed this instance so that it can report extenders through
		// measureExtenderAdded and measureExtenderRemoved.
		measureConfigurationExtenderBundleTracker = new MeasureConfigurationExtenderBundleTracker(bundleContext, this);
		measureConfigurationExtenderBundleTracker.open();

		subscribeToDomoveaStatusEvent();
		logger.debug("MeasuresAdminImpl callback ending");
	}

	@Override
	protected void unregister(final boolean clean) {
		try {
			factoryListener.removeFactoryUid(getUID());
		} finally {
			super.unregister(clean);
		}
	}

	@Override
	public void unregister() {
		unsubscribeToDomoveaStatusEvent();
		unsubscribeToDeviceCrudEvent();
		super.unregister();
	}

	protected Map<String, FieldMetadata> addMetadataFields(final BundleContext bc) {
		// The bundle context argument is unused; no property is exposed as field metadata.
		return super.addMetadataFields(PropertyAsFieldMetadata.NONE);
	}

	// These names must match the keys that loadData reads and that the setters pass to
	// propertyChanged, or values will not survive a restart.
	protected String[] getPersistableProperties() {
		// Add all properties saved.
		final List<String> persistableProperties = new ArrayList<>();
		persistableProperties.add("currencyCode");
		persistableProperties.add("gasConversionRate");
		persistableProperties.add("automaticMeasureCreation");

		return persistableProperties.toArray(new String[persistableProperties.size()]);
	}

	@Override
	protected synchronized void loadData() {
		super.loadData();

		// Load all properties saved.
		final String currency = (String) loadProperty("currencyCode");
		if (currency != null) {
			currencyCode = currency;
		}

		final Double gasRate = (Double) loadProperty("gasConversionRate");
		if (gasRate != null) {
			gasConversionRate = gasRate;
		}

		final Boolean automaticCreation = (Boolean) loadProperty("automaticMeasureCreation");
		if (automaticCreation != null) {
			automaticMeasureCreation = automaticCreation;
		}
	}

	@CoverageIgnore(reason = "trivial")
	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	@CoverageIgnore(reason = "trivial")
	public StorageSetAdmin getStorageSetAdmin() {
		return storageSetAdmin;
	}

	@CoverageIgnore(reason = "trivial")
	public Double getGasConversionRate() {
		return gasConversionRate;
	}

	public void setGasConversionRate(final Double newGasConversionRate) {
		// Requires the admin permission, a non-null value and at most two decimals, checked in
		// that order, before anything changes.
		checkFIPermission(ADMIN_MEASURES_PERM_KEY, "EXEC");
		AbstractExtendedFunctionalItem.checkNotNull(newGasConversionRate, "gasConversionRate");
		if (MathUtils.isDoublePrecisionSuperiorTo(newGasConversionRate, GAS_CONVERSION_RATE_PRECISION)) {
			throw new IllegalArgumentException("The precision is 0.01 for the cost value.");
		}
		// Double.equals returns false against a null old value, so the first assignment always
		// fires propertyChanged; an equal value fires nothing.
		if (!newGasConversionRate.equals(gasConversionRate)) {
			final Double oldGasConversionRate = gasConversionRate;
			gasConversionRate = newGasConversionRate;
			propertyChanged("gasConversionRate", gasConversionRate, oldGasConversionRate, false);
		}
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(final String newCurrencyCode) {
		// Unlike the gas rate setter, this fires propertyChanged even when the code is unchanged.
		AbstractExtendedFunctionalItem.checkNotNull(newCurrencyCode, "currencyCode");

		Currency currency = null;
		try {
			// Currency.getInstance throws IllegalArgumentException for a code that is not ISO
			// 4217; it is wrapped with a message naming the code.
			currency = Currency.getInstance(newCurrencyCode);
		} catch (final IllegalArgumentException e) {
			throw new IllegalArgumentException(String.format("%s isn't an available currency.", newCurrencyCode), e);
		}

		// Currency.getInstance never returns null for a code it accepts, so this branch always
		// runs after a successful lookup.
		if (currency != null) {
			final String oldCurrencyCode = currencyCode;
			currencyCode = currency.getCurrencyCode();
			propertyChanged("currencyCode", currencyCode, oldCurrencyCode, false);
		}
	}

	public Collection<SubscriptionTemplateBean> getTemplates() {
		return subscriptionTemplates;
	}

	public Collection<MeasureTypeBean> getMeasureTypes() {
		// Callers get a read-only view, or an empty list before registerCallback has filled the
		// snapshot.
		return measureTypes != null ? Collections.unmodifiableCollection(measureTypes) : Collections.emptyList();
	}

	// The same object is registered twice with different topics; the status topic goes to the
	// status handler and every other topic, the device CRUD wildcard, goes to the device handler.
	public void handleEvent(final Event event) {
		if (event.getTopic().equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED")) {
			handleDomoveaStatusEvent(event);
		} else {
			handleDeviceCrudEvent(event);
		}
	}

	public int getMaxItemsPerRequest() {
		return configuration != null ? configuration.maxItemsPerRequest() : 500;
	}

	public int getMaxNumberOfMeasures() {
		return configuration != null ? configuration.maxNumberOfMeasures() : 100;
	}

	public int getMaxNumberOfTariffPerSubscription() {
		return configuration != null ? configuration.maxNumberOfTariffPerSubscription() : 10;
	}

	public int getMaxNumberOfSubscription() {
		return configuration != null ? configuration.maxNumberOfSubscription() : 10;
	}

	// Works on a copy of uidList so that remove can change the list during the loop. Only UIDs
	// that still resolve to a registered MeasureItem are removed.
	public synchronized void cleanAll() {
		if (uidList != null) {
			final List<String> uidsToRemove = new ArrayList<>(uidList);
			for (final String uid : uidsToRemove) {
				if (FIUtils.hasItemByUid(uid, MeasureItem.class, bundleContext)){
					remove(uid);
				}				
			}
		}
	}

	// Order: items are removed first, then aggregator and measure storage are closed, the database
	// is reset and storage closed. The finally block re-initialises in the reverse order, storage,
	// then measure, then aggregator, even when a step fails, and isResetting is cleared even if
	// initialisation throws.
	public void reset() {
		checkFIPermission(ADMIN_MEASURES_PERM_KEY, "EXEC");
		isResetting = true;
		try {
			cleanAll();
			
			persistenceAggregatorAdmin.close();
			persistenceMeasureAdmin.close();
			storageSetAdmin.resetDatabase();
			storageSetAdmin.close();
			// Going through the setters fires propertyChanged, so the persisted rate and currency
			// also return to their defaults.
			setGasConversionRate(DEFAULT_GAS_CONVERSION_RATE);
			setCurrencyCode(Currency.getInstance("EUR").getCurrencyCode());
		} finally {
			try {
				storageSetAdmin.initialize();
				persistenceMeasureAdmin.initialize();
				persistenceAggregatorAdmin.initialize();
			} finally {
				isResetting = false;
			}
		}
	}

	// Combined with idCounter in createItemUID: with a counter of 41, the next UID is
	// "fim:measures:MeasureItem:42".
	protected String getPrefixItemUID() {
		return "fim:measures:MeasureItem:";
	}

	// Rebuilds a persisted item from its stored class name and passes null properties. A missing
	// class name is only logged, and an IllegalStateException from instantiation is logged rather
	// than thrown, so one broken item does not stop the restore.
	protected void restoreFunctionalItem(final String uid, final BundleContext bc) {
		logInfo("restoreFunctionalItem {}", new Object[] { uid });
		String functionalItemClass = (String) loadPropertyFromDB(uid, "measure.item.class");
		logInfo("Item type retreived from UID: Class = '{}'", new Object[] { functionalItemClass });

		if (functionalItemClass == null) {
			logger.warn("[{}] Unable to get measure type and/or measure class from UID {}", getUID(), uid);
			return;
		}

		try {

			final MeasureItem measureItem = createMeasureInternal(functionalItemClass, uid, null);
			registerFunctionalItem(measureItem, bc);
		} catch (IllegalStateException e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected Class<MeasureItem> functionalItemClass() {
		return MeasureItem.class;
	}

	@Override
	protected FunctionalItemTypeEnum getFunctionalItemType(final MeasureItem item) {
		return FunctionalItemTypeEnum.MEASURE;
	}

	@Override
	protected void fillEventProperties(final EventProperties props, final MeasureItem item) {
		// Puts the measure type into every event about an item, so handlers can filter on it.
		props.put("measureType", item.getMeasureType());
	}

	// The public "measureType" is mapped to an interface class name by
	// MeasureConfigurationFactory, and the inherited create does the rest; a null map or missing
	// type throws before any lookup.
	public MeasureItem createMeasure(final Map<String, String> creationProperties) {
		checkFIPermission(ADMIN_MEASURES_PERM_KEY, "EXEC");
		logInfo("createMeasure({})", new Object[] {});
		if (creationProperties != null && isNotNullProperty("measureType", String.class, creationProperties)) {

			final String measureType = creationProperties.get("measureType");
			final String className = MeasureConfigurationFactory.getMeasureTypeClassName(measureType);
			return create(className, creationProperties);
		} else {
			throw new IllegalArgumentException("Unable to create a measure : no measure type specified");
		}
	}

	@Override
	protected MeasureItem createFunctionalItemInternal(final String className, final Map<String, ?> creationProperties) {
		logInfo("createFunctionalItemInternal (param: {})", new Object[] { creationProperties });

		final int count = getSensorAndEnergyItemsCount();

		if (count >= maxNumberOfMeasures) {
			throw new IllegalStateException(
					String.format("[MeasuresAdmin] Maximum number of measures [%s] reached.", maxNumberOfMeasures));
		}

		final Map<String, Object> properties = new HashMap<>();
		if (null != creationProperties) {
			properties.putAll(MeasureConfigurationFactory.computeMeasureCreationProperties(creationProperties));
		}

		if (MeasureConfigurationFactory.checkMissingMeasureCreationProperties(properties)) {
			throw new IllegalArgumentException("Unable to create a Measure instance, a property is missing or invalid.");
		}

		if (EnergyMeasureItem.class.getName().equals(className)) {
			checkEnergyMeasureItem(properties);
		} else if (SubscriptionMeasureItem.class.getName().equals(className)) {
			checkSubscriptionMeasureItem(properties);
		} else if (TariffMeasureItem.class.getName().equals(className)) {
			checkTariffMeasureItem(properties);
		}

		// A "uid" from the caller is reused as is; only otherwise is a new counter-based UID
		// generated and persisted.
		final String itemUID = ((creationProperties != null) && creationProperties.containsKey("uid"))
				? creationProperties.get("uid").toString() : createItemUID();

		final MeasureItem measure = createMeasureInternal(className, itemUID, properties);

		logInfo("[{}] createFunctionalItemInternal return: {}", new Object[] { getUID(), measure.getUID() });

		return measure;
	}

	// Synchronized, and the counter is stored before the UID is returned, so two callers never get
	// the same number and a restart continues after the last one issued.
	protected synchronized String createItemUID() {
		final String prefixItemUID = getPrefixItemUID();
		idCounter++;
		storeProperty("idCounter", idCounter);
		return prefixItemUID + idCounter;
	}

	// Creates the subscription from the template's properties, then its tariffs. Lookup throws
	// IllegalStateException when no tracker exists, and an unknown template id is rejected.
	public SubscriptionMeasureItem createSubscriptionByTemplateId(final String idTemplate) {
		final SubscriptionConfiguration subscriptionConfiguration = getSubscriptionConfiguration(idTemplate);
		if (subscriptionConfiguration == null) {
			throw new IllegalArgumentException("Subscription template not exist.");
		}

		final String className = MeasureConfigurationFactory.getMeasureTypeClassName("SUBSCRIPTION");

		final SubscriptionMeasureItem subscription = (SubscriptionMeasureItem) create(className,
				subscriptionConfiguration.getSubscriptionCreateProperties());

		createTariffByTemplateId(subscription.getUID(), subscriptionConfiguration);

		return subscription;
	}

	// Checks run in order: admin permission, subscription exists, template exists, energy types
	// match. Only then are the subscription's data reset and all of its tariffs replaced by the
	// template's.
	public void setSubscriptionTemplate(final String subscriptionUid, final String idTemplate) {
		checkFIPermission(ADMIN_MEASURES_PERM_KEY, "EXEC");
		
		final EnergyType targetSubscriptionEnergyType = getSubscriptionEnergyType(subscriptionUid);
		if (targetSubscriptionEnergyType == null) {
			throw new IllegalArgumentException("Subscription not exist.");
		}
		
		final SubscriptionConfiguration subscriptionConfiguration = getSubscriptionConfiguration(idTemplate);
		if (subscriptionConfiguration == null) {
			throw new IllegalArgumentException("Subscription template not exist.");
		}
		
		if (!targetSubscriptionEnergyType.equalsMode(subscriptionConfiguration.getEnergyType())) {
			throw new IllegalArgumentException("The subscription energy type and template energy type must be the same.");
		}
		FIUtils.withServiceByUid(subscriptionUid, SubscriptionMeasureItem.class, bundleContext, s -> s.resetData());

		createTariffByTemplateId(subscriptionUid, subscriptionConfiguration);
	}

	// Counts whole units between the dates for the period and rejects counts above
	// maxItemsPerRequest: with 500, an HOUR request spanning 600 hours throws. ITEM counts days
	// like DAY, other periods are not checked, and the method returns true or throws.
	public boolean checkRangeBetweenDate(final PeriodAggregateType period, final DateTime beginDate, final DateTime endDate) {
		boolean outOfRange = false;
		switch (period) {
		case ITEM:
			outOfRange = DateTimeUtil.daysBetween(beginDate, endDate) > maxItemsPerRequest;
			break;
		case HOUR:
			outOfRange = DateTimeUtil.hoursBetween(beginDate, endDate) > maxItemsPerRequest;
			break;
		case DAY:
			outOfRange = DateTimeUtil.daysBetween(beginDate, endDate) > maxItemsPerRequest;
			break;
		case WEEK:
			outOfRange = DateTimeUtil.weeksBetween(beginDate, endDate) > maxItemsPerRequest;
			break;
		case MONTH:
			outOfRange = DateTimeUtil.monthsBetween(beginDate, endDate) > maxItemsPerRequest;
			break;
		case YEAR:
			outOfRange = DateTimeUtil.yearsBetween(beginDate, endDate) > maxItemsPerRequest;
			break;
		default:
			break;
		}

		if (outOfRange) {
			throw new IllegalArgumentException(String.format(
					"Cannot get data for these dates. For %s period, range must be in [0, %d]", period.getPeriodAggregateType(),
					maxItemsPerRequest));
		}

		return true;
	}

	// Only WEEK, MONTH and YEAR are moved to the start of their period; ITEM, HOUR and DAY keep
	// the date as given.
	public DateTime getFirstInstantPeriod(final PeriodAggregateType period, final DateTime date) {
		DateTime result = date;

		switch (period) {
		case WEEK:
			result = DateTimeUtil.getFirstInstantOfWeek(date);
			break;
		case MONTH:
			result = DateTimeUtil.getFirstInstantOfMonth(date);
			break;
		case YEAR:
			result = DateTimeUtil.getFirstInstantOfYear(date);
			break;
		default:
			break;
		}

		return result;
	}

	// ITEM, HOUR and DAY are extended to the end of their day, WEEK, MONTH and YEAR to the end of
	// their period; anything else keeps the date.
	public DateTime getLastInstantPeriod(final PeriodAggregateType period, final DateTime date) {
		DateTime result = date;

		switch (period) {
		case ITEM:
			result = DateTimeUtil.getLastInstantOfDay(date);
			break;
		case HOUR:
		case DAY:
			result = DateTimeUtil.getLastInstantOfDay(date);
			break;
		case WEEK:
			result = DateTimeUtil.getLastInstantOfWeek(date);
			break;
		case MONTH:
			result = DateTimeUtil.getLastInstantOfMonth(date);
			break;
		case YEAR:
			result = DateTimeUtil.getLastInstantOfYear(date);
			break;
		default:
			break;
		}

		return result;
	}

	// Builds a filter such as "(&(subscriptionUid=S1)(tariffId=3))"; on a filter syntax error it
	// logs and answers false.
	public boolean isTariffIdExist(final String subscriptionUid, final int tariffId) {
		final String filter = String.format("(&(%s=%s)(%s=%d))", "subscriptionUid", subscriptionUid, "tariffId",
				tariffId);

		boolean hasItems = false;
		try {
			hasItems = FIUtils.hasItemByFilter(filter, TariffMeasureItem.class, bundleContext);
		} catch (final InvalidSyntaxException e) {
			logError("isTariffIdExist InvalidSyntaxException", new Object[] { e });
		}

		return hasItems;
	}

	// Both strings are parsed with the pattern "YYYY-MM-dd" and swapped if given in reverse. They
	// are then widened to whole periods, so for MONTH a mid-month begin moves to the first instant
	// of its month, and finally checked against the range limit before being returned as begin and
	// end.
	public DateTime[] convertAndOrderDateToStatisticsRequest(final PeriodAggregateType period, final String dateBegin,
			final String dateEnd) {		
		if (dateBegin == null) {
			throw new IllegalArgumentException("The field 'beginDate' cannot be null.");
		}
		if (dateEnd == null) {
			throw new IllegalArgumentException("The field 'endDate' cannot be null.");
		}

		DateTime formattedBeginDateTime = DateTimeUtil.getDateTime("YYYY-MM-dd", dateBegin);
		DateTime formattedEndDateTime = DateTimeUtil.getDateTime("YYYY-MM-dd", dateEnd);

		if (formattedBeginDateTime.isAfter(formattedEndDateTime)) {
			final DateTime tmp = formattedBeginDateTime;
			formattedBeginDateTime = formattedEndDateTime;
			formattedEndDateTime = tmp;
		}

		// We take the first instant of the begin and last instant of the end
		formattedBeginDateTime = getFirstInstantPeriod(period, formattedBeginDateTime);
		formattedEndDateTime = getLastInstantPeriod(period, formattedEndDateTime);

		checkRangeBetweenDate(period, formattedBeginDateTime, formattedEndDateTime);

		return new DateTime[] { formattedBeginDateTime, formattedEndDateTime };
	}

	public boolean getIsMeasureTypeAvailable(final String measureType) {
		return isMeasureTypeAvailable(measureType);
	}

	@CoverageIgnore(reason = "trivial")
	public boolean getAutomaticMeasureCreation() {
		return automaticMeasureCreation;
	}

	// Acts only when the value changes, or when none was set yet. Turning it on registers the
	// device handler only if the tracker has device configurations; turning it off always drops
	// the handler.
	public void setAutomaticMeasureCreation(final boolean automatic) {
		final Boolean oldAutomaticMeasureCreation = automaticMeasureCreation;
		if (oldAutomaticMeasureCreation == null || !oldAutomaticMeasureCreation.equals(automatic)) {
			automaticMeasureCreation = automatic;
			propertyChanged("automaticMeasureCreation", automaticMeasureCreation,
					oldAutomaticMeasureCreation, false);
			if (automaticMeasureCreation) {
				subscribeToDeviceCrudEvent();
			} else {
				unsubscribeToDeviceCrudEvent();
			}
		}
	}

	// Builds an OR filter on "uid" over the given UIDs and starts recording on each match; a null
	// or empty list does nothing, and a bad filter is only logged.
	public void startRecordingMeasures(final List<String> uids) {
		if (uids != null && !uids.isEmpty()) {
			final String aggregateFilter = LdapFilterUtils.stringWithOperatorForPropertyWithValues("|",
					"uid", uids);
			try {
				FIUtils.forEachServiceByFilter(aggregateFilter, MeasureItem.class, bundleContext, m -> m.startRecording());
			} catch (final InvalidSyntaxException e) {
				logger.error(String.format("[MeasuresAdminImpl] startRecordingMeasures, invalid filter : %s",
						aggregateFilter), e);
			}
		}
	}

	public void startRecordingAllMeasures() {
		FIUtils.forEachServiceByClass(MeasureItem.class, bundleContext, m -> m.startRecording());
	}

	// Returns the UIDs that were recording and are now stopped, in a form that
	// startRecordingMeasures accepts to resume exactly those items.
	public List<String> stopRecordingMeasures() {
		final List<String> uids = new ArrayList<>();
		try {
			FIUtils.forEachServiceByFilter(LdapFilterUtils.stringEqual("isRecording", Boolean.TRUE.toString()),
					MeasureItem.class, bundleContext, m -> {
						uids.add(m.getUID());
						m.stopRecording();
					});
		} catch (final InvalidSyntaxException e) {
			logger.error("[MeasuresAdminImpl] stopRecordingMeasures, invalid filter", e);
		}

		return uids;
	}

	@Override
	public void stopAllMeasuresEventHandler() {
		// Applies to every registered MeasureItem, regardless of its recording state.
		FIUtils.forEachServiceByClass(MeasureItem.class, bundleContext, m -> m.stopEventHandler());
	}

	@Override
	public void startAllMeasuresEventHandler() {
		FIUtils.forEachServiceByClass(MeasureItem.class, bundleContext, m -> m.startEventHandler());
	}

	// Runs asynchronously on the single worker, so cleanups are executed one after another, after
	// any earlier queued work.
	public void cleanDatabaseByTarget(final String target) {
		if (!isResetting) {
        	executorService.submit(() -> {
        		cleanDatabaseByTargetInternal(target);
    		});
		}	
	}

	// The handler is subscribed first, then the templates are refreshed from the tracker, which
	// fires a "templates" property change.
	public void measureExtenderAdded() {		
		subscribeToDeviceCrudEvent();
		setTemplates(getTemplatesInternal());
	}

	// Templates become an empty list, not null, so getTemplates keeps returning a collection.
	public void measureExtenderRemoved() {		
		unsubscribeToDeviceCrudEvent();
		setTemplates(null);
	}

	/******* PRIVATE AREA *********/
	private MeasureItem createMeasureInternal(final String className, final String uid,
			final Map<String, Object> properties) {
		// A null class, meaning an unknown name or no assignable implementation, becomes an
		// IllegalStateException naming this admin's UID.
		final Class<?> clazz = getImplementationClass(className);

		if (clazz == null) {
			throw new IllegalStateException(String.format(
					"UID [%s] - Implementation class not found to create an instance of [%s].", getUID(), className));
		}

		try {
			// Every implementation must declare a constructor (String uid, Map properties,
			// MeasuresAdminImpl admin); properties is null when restoring. Any reflective failure,
			// including an exception from the constructor, becomes IllegalStateException.
			final Constructor<?> constructor = clazz.getDeclaredConstructor(String.class, Map.class,
					MeasuresAdminImpl.class);
			return (MeasureItem) constructor.newInstance(uid, properties, this);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException(String
					.format("UID [%s] - Exception caught and unable to create an instance of [%s].", getUID(), className), e);
		}
	}

	// Returns the first listed implementation assignable to the interface, so the order of
	// implementations decides between two candidates. An unknown class name is logged and gives
	// null.
	private Class<?> getImplementationClass(final String interfaceClassname) {
		try {
			final Class<?> interfaceClass = Class.forName(interfaceClassname);

			final Class<?>[] availableClasses = functionalItemImplementationClasses();

			for (final Class<?> availableClass : availableClasses) {
				if (interfaceClass.isAssignableFrom(availableClass)) {
					return availableClass;
				}
			}

			return null;
		} catch (final ClassNotFoundException e) {
			logger.error("Impossible to find class {}", interfaceClassname, e);
			return null;
		}
	}

	/**
	 * Retreive property given a FunctionalItem UID
	 * 
	 * @param pUID      FunctionalItem UID
	 * @param pProperty String property reference in database
	 * @return Object property value
	 */
	private Object loadPropertyFromDB(final String pUID, final String pProperty) {
		Object result = null;

		try {
			// Loads with the thread context class loader; any exception is logged and gives null,
			// which restoreFunctionalItem treats as "no class stored".
			result = fiAdminSpi.loadProperty(pUID, pProperty, Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			logger.warn("Exception raised when retreiving UID '{}' property '{}'", pUID, pProperty, e);
		}

		return result;
	}

	// A null configuration is ignored and the previous limits stay; only the values that changed
	// are logged. The configuration reference is stored last, after the fields are updated.
	private void applyMeasuresAdminConfig(final MeasuresAdminConfig config) {
		if (config != null) {
			if (maxItemsPerRequest != config.maxItemsPerRequest()) {
				maxItemsPerRequest = config.maxItemsPerRequest();
				logger.info("New value for maxItemsPerRequest : " + maxItemsPerRequest);
			}
			if (maxNumberOfTariffPerSubscription != config.maxNumberOfTariffPerSubscription()) {
				maxNumberOfTariffPerSubscription = config.maxNumberOfTariffPerSubscription();
				logger.info("New value for maxNumberOfTariffPerSubscription : " + maxNumberOfTariffPerSubscription);
			}
			if (maxNumberOfMeasures != config.maxNumberOfMeasures()) {
				maxNumberOfMeasures = config.maxNumberOfMeasures();
				logger.info("New value for maxNumberOfMeasures : " + maxNumberOfMeasures);
			}
			if (maxNumberOfSubscription != config.maxNumberOfSubscription()) {
				maxNumberOfSubscription = config.maxNumberOfSubscription();
				logger.info("New value for maxNumberOfSubscription : " + maxNumberOfSubscription);
			}

			configuration = config;
		}
	}

	/**
	 * @param properties tariff properties
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	private Map<String, Object> checkTariffMeasureItem(final Map<String, Object> properties) {
		final String subscriptionUidProperty = (String) properties.get("subscriptionUid");
		if (!FIUtils.hasItemByUid(subscriptionUidProperty, SubscriptionMeasureItem.class, bundleContext)) {
			throw new IllegalArgumentException(String.format("Subscription %s not exist.", subscriptionUidProperty));
		}

		try {
			if (FIUtils.countItemsByFilter(String.format(MEASURE_TYPE_FILTER, "subscriptionUid",
					subscriptionUidProperty), TariffMeasureItem.class, bundleContext) >= maxNumberOfTariffPerSubscription) {
				throw new IllegalStateException(String.format("Cannot create more than %d tariffs by subscription.",
						maxNumberOfTariffPerSubscription));
			}
		} catch (final InvalidSyntaxException e) {
			logger.error("[MeasureAdminImpl] checkTariffMeasureItem", e);
			throw new IllegalArgumentException(e);
		}

		final Object tariffIdProperty = properties.get("tariffId");
		Integer id = null;

		if (tariffIdProperty != null) {
			id = getTariffIdFromProperties(tariffIdProperty);
		}

		// The id is put back as an Integer even when it arrived as the string "3", so the stored
		// property is numeric.
		if (id != null) {
			properties.put("tariffId", id);
			if (isTariffIdExist(subscriptionUidProperty, id)) {
				throw new IllegalArgumentException(
						String.format("Tarrif id %s already exist for this subscription.", tariffIdProperty.toString()));
			}
		} else {
			properties.put("tariffId", findNewTariffId(subscriptionUidProperty));
		}

		return properties;
	}

	// A Number is truncated by intValue, so 2.7 gives 2. A String is parsed with the
	// default-locale NumberFormat, which stops at the first character it cannot use, then
	// truncated. Any other type, or text that does not start with a number, throws
	// IllegalArgumentException.
	private Integer getTariffIdFromProperties(final Object tariffIdProperty) {
		Integer result = null;
		if (tariffIdProperty instanceof Number) {
			result = ((Number) tariffIdProperty).intValue();
		} else if (tariffIdProperty instanceof String) {
			try {
				result = NumberFormat.getInstance().parse(tariffIdProperty.toString()).intValue();
			} catch (final ParseException e) {
				logger.error("Cannot cast tariff id property.", e);
			}
		}
		if (result == null) {
			throw new IllegalArgumentException("Tarrif id must be a integer value.");
		}

		return result;
	}

	/**
	 * @param properties subscription properties
	 * @throws IllegalStateException number of subscription not respected.
	 * @throws IllegalArgumentException if the device item uid doesn't exist.
	 */
	private Map<String, Object> checkSubscriptionMeasureItem(final Map<String, Object> properties) {
		try {
			// Check number max subscription
			if (FIUtils.countItemsByFilter(null, SubscriptionMeasureItem.class,
					bundleContext) >= maxNumberOfSubscription) {
				throw new IllegalStateException(
						String.format("Cannot create more than %d subscriptions.", maxNumberOfSubscription));
			}
		} catch (final InvalidSyntaxException e) {
			logger.error("[MeasureAdminImpl] checkSubscriptionMeasureItem", e);
			throw new IllegalArgumentException(e);
		}

		final String deviceItemUid = (String) properties.get("itemTariffUid");
		if (null != deviceItemUid
				&& !FIUtils.hasItemByUid(deviceItemUid, FunctionalItem.class, bundleContext)) {
			throw new IllegalArgumentException(String.format("Device item uid %s invalid.", deviceItemUid));
		}

		return properties;
	}

	/**
	 * Check energy Measure Item when linked with a Subscription.
	 * 
	 * @param properties energy type Measure properties
	 * @throws IllegalArgumentException - linked subscription was not found.
	 * @throws IllegalArgumentException - measure item energy type not correspond
	 *                                  with subscription energy type.
	 */
	private Map<String, Object> checkEnergyMeasureItem(final Map<String, Object> properties) {
		final String subscriptionUid = (String) properties.get("subscriptionUid");
		if (null != subscriptionUid) {
			final String measureType = MeasureConfigurationFactory.getMeasureTypeFromProperties(properties);
			final EnergyType targetMeasureType = getSubscriptionEnergyType(subscriptionUid);
			if (targetMeasureType == null || !targetMeasureType.equalsMode(measureType)) {
				throw new IllegalArgumentException("Subscription not exist or bad subscription energy type.");
			}
		}

		return properties;
	}

	/**
	 * Find an incremented tariff id not used for this subscription uid.
	 * 
	 * @param subscriptionUid UID of the subscription to check.
	 * @return Return new tariff id.
	 */
	private int findNewTariffId(final String subscriptionUid) {
		int newTariffId = 0;
		boolean newTariffIdFound = false;
		do {
			newTariffIdFound = !isTariffIdExist(subscriptionUid, newTariffId);
			if (!newTariffIdFound) {
				// If not valid, increment id.
				++newTariffId;
			}
		} while (!newTariffIdFound);
		return newTariffId;
	}

	/**
	 * Create tariff by linked configuration template.
	 * 
	 * @param subscriptionUid         FIUID of the subscription linked to the
	 *                                tariff.
	 * @param subscriptionConfiguration SubscriptionConfiguration linked to the
	 *                                tariff.
	 */
	private void createTariffByTemplateId(final String subscriptionUid,
			final SubscriptionConfiguration subscriptionConfiguration) {
		final List<String> tariffUids = new ArrayList<>();
		try {
			FIUtils.forEachServiceByFilter(
					String.format(MEASURE_TYPE_FILTER, "subscriptionUid", subscriptionUid),
					TariffMeasureItem.class, bundleContext, t -> tariffUids.add(t.getUID()));
		} catch (final InvalidSyntaxException e) {
			logger.error("[MeasuresAdminImpl] createTariffByTemplateId syntaxe error.", e);
		}
		for (final String uid : tariffUids) {
			remove(uid);		
		}

		String defaultCurrentTariff = null;

		for (final TariffConfiguration tariff : subscriptionConfiguration.getTariffs()) {

			TariffMeasureItem newTariff = (TariffMeasureItem) createMeasure(tariff.getTariffCreateProperties(subscriptionUid));
			if (defaultCurrentTariff == null) {
				defaultCurrentTariff = newTariff.getUID();
			}
			newTariff = null;
		}

		if (defaultCurrentTariff != null) {
			// Copied to a final local because the lambda below needs an effectively final value.
			final String currentTariffUid = defaultCurrentTariff;
			FIUtils.withServiceByUid(subscriptionUid, SubscriptionMeasureItem.class, bundleContext,
					s -> s.setCurrentTariff(currentTariffUid));
		}
	}

	// Registers only when no handler exists and automatic creation is on. Each device
	// configuration gives a term such as (&(deviceType=T)(|(deviceAdapter=A1)(deviceAdapter=A2))),
	// and all terms are OR'd into the event filter. With no configuration at all, nothing is
	// registered.
	private synchronized void subscribeToDeviceCrudEvent() {
		if (eventDeviceFactorySR == null && automaticMeasureCreation) {
			final Collection<MeasuresDeviceConfiguration> measuresType = getMeasuresDeviceConfigurationInternal();
			if (!measuresType.isEmpty()) {
				final List<String> deviceTypeFilter = new ArrayList<>();
				for (final MeasuresDeviceConfiguration mc : measuresType) {
					final List<String> adapterTypeFilter = new ArrayList<>();
					for (final Adapter a : mc.getAdapters()) {
						adapterTypeFilter.add(a.getAdapterType());
					}
					deviceTypeFilter
							.add(LdapFilterUtils.stringWithOperatorAnd(
									LdapFilterUtils.stringEqual("deviceType",
											mc.getDeviceType()),
									LdapFilterUtils.stringWithOperatorOrForPropertyWithValues(
											"deviceAdapter", adapterTypeFilter)));
				}

				final Dictionary<String, Object> dict = new Hashtable<>();
				dict.put("event.filter", LdapFilterUtils.stringWithOperatorOr(deviceTypeFilter));
				// The wildcard covers CREATE, UPDATE and DELETE; handleDeviceCrudEvent picks the
				// topics out again.
				dict.put("event.topics", new String[] { "com/welvera/domovea/devices/crud/*" });
				eventDeviceFactorySR = bundleContext.registerService(EventHandler.class, this, dict);

				logger.debug("{0} subscribe to topic {1} with filter : {2}.", uid,
						"com/welvera/domovea/devices/crud/*", LdapFilterUtils.stringWithOperatorOr(deviceTypeFilter));
			}
		}
	}

	// Synchronized with subscribeToDeviceCrudEvent so the two never race on the registration
	// field.
	private synchronized void unsubscribeToDeviceCrudEvent() {
		if (eventDeviceFactorySR != null) {
			eventDeviceFactorySR.unregister();
			eventDeviceFactorySR = null;
			logger.debug("{0} unsubscribe to topic {1}", uid, "com/welvera/domovea/devices/crud/*");
		}
	}

	// Listens only to changes of the "status" property of the system item
	// "fim:system:DomoveaService"; handleEvent recognises these events by their topic.
	private void subscribeToDomoveaStatusEvent() {
		if (eventDomoveaStatus == null) {
			final List<String> conditions = new ArrayList<>();
			conditions.add(LdapFilterUtils.stringEqual("uid", "fim:system:DomoveaService"));
			conditions.add(LdapFilterUtils.stringEqual("property.name", "status"));

			final String filter = LdapFilterUtils.stringWithOperatorAnd(conditions);
			final Dictionary<String, Object> dict = new Hashtable<>();
			dict.put("event.filter", filter);
			dict.put("event.topics", new String[] { "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED" });
			eventDomoveaStatus = bundleContext.registerService(EventHandler.class, this, dict);

			logger.debug("{0} subscribe to topic {1} and filter {2}.", uid,
					"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", filter);
		}
	}

	private void unsubscribeToDomoveaStatusEvent() {
		if (eventDomoveaStatus != null) {
			eventDomoveaStatus.unregister();
			eventDomoveaStatus = null;

			logger.debug("{0} unsubscribe to topic {1}", uid,
					"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
		}
	}

	private List<SubscriptionTemplateBean> getTemplatesInternal() {
		// A fresh list each call; empty when no tracker exists.
		List<SubscriptionTemplateBean> result = new ArrayList<>();

		if (measureConfigurationExtenderBundleTracker != null) {
			result.addAll(measureConfigurationExtenderBundleTracker.getSubscriptionsTemplateBean());
		}

		return result;
	}

	private Collection<MeasureTypeBean> getMeasureTypesInternal() {
		// One bean per factory measure type; the mandatory properties are wrapped with
		// Arrays.asList, a fixed-size list backed by the array.
		List<MeasureTypeBean> result = new ArrayList<>();

		final JsonMeasureType[] jsonMeasureTypes = MeasureConfigurationFactory.getMeasureTypes();

		for (final JsonMeasureType m : jsonMeasureTypes) {
			result.add(new MeasureTypeBean(m.getMeasureType(), Arrays.asList(m.getMandatoryProperties()),
					m.getOptionalProperties()));
		}

		return result;
	}

	private boolean isMeasureTypeAvailable(final String measureType) {
		boolean result = false;

		// Exact, case-sensitive match on the type; a null type is never available.
		if (measureType != null) {
			for (final MeasureTypeBean m : measureTypes) {
				if (measureType.equals(m.getType())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	private SubscriptionConfiguration getSubscriptionConfiguration(final String idTemplate) {
		// Throws IllegalStateException when no tracker exists; callers treat a null result as "no
		// such template".
		if (measureConfigurationExtenderBundleTracker == null) {
			throw new IllegalStateException("No measure configuration extender.");
		}

		return measureConfigurationExtenderBundleTracker.getSubscriptionById(idTemplate);
	}

	private List<MeasuresDeviceConfiguration> getMeasuresDeviceConfigurationInternal() {
		List<MeasuresDeviceConfiguration> result = new ArrayList<>();
		// Returns an empty list when there is no tracker or the tracker has no device
		// configuration, so callers can test isEmpty without a null check.
		if (measureConfigurationExtenderBundleTracker != null
				&& measureConfigurationExtenderBundleTracker.getMeasuresDeviceConfiguration() != null) {
			result = measureConfigurationExtenderBundleTracker.getMeasuresDeviceConfiguration();
		}

		return result;
	}

	private void createDeviceMeasuresInternal(final String type, final String adapter, final String uid) {
		// Runs on the worker thread. For each configuration matching the device type and adapter,
		// it copies the creation properties and adds "deviceUid". A failure is logged per measure,
		// so one rejected measure does not stop the others.
		if (type != null && uid != null) {
			List<MeasureConfiguration> measuresToCreate = new ArrayList<>();
			if (measureConfigurationExtenderBundleTracker != null) {
				measuresToCreate = measureConfigurationExtenderBundleTracker.getMeasuresConfiguration(type, adapter);
			}

			for (final MeasureConfiguration mc : measuresToCreate) {
				final Map<String, String> creationProperties = new HashMap<>();
				creationProperties.putAll(mc.getCreationProperties());
				creationProperties.put("deviceUid", uid);

				try {
					createMeasure(creationProperties);
				} catch (IllegalArgumentException | IllegalStateException e) {
					logger.error(String.format("[MeasuresAdmin] Handle create device : cannot create measure for device : %s", uid), e);
				}
			}
		} else {
			logger.warn("[MeasuresAdmin] Handle create device : cannot create measure, type or uid null.");
		}
	}

	private void setTemplates(Collection<SubscriptionTemplateBean> templates) {
		// Always fires "templates" with the old and the new list, even when both hold the same
		// beans.
		final Collection<SubscriptionTemplateBean> oldTemplates = subscriptionTemplates;
		if (templates != null) {
			subscriptionTemplates = new ArrayList<>(templates);
		} else {
			subscriptionTemplates = new ArrayList<>();
		}
		propertyChanged("templates", subscriptionTemplates, oldTemplates, false);
	}

	private EnergyType getSubscriptionEnergyType(String subscriptionUid) {
		EnergyType targetSubscriptionEnergyType = null;
		try {
			// Looks the subscription up by uid and reads its energy type; a filter syntax error is
			// logged and gives null, which callers treat as "no such subscription".
			targetSubscriptionEnergyType = FIUtils.runServiceByFilter(
					String.format(MEASURE_TYPE_FILTER, "uid", subscriptionUid),
					SubscriptionMeasureItem.class, bundleContext, smi -> smi.getEnergyType());
		} catch (InvalidSyntaxException e) {
			logger.error("[MeasuresAdminImpl] setSubscriptionTemplate syntax error ", e);
		}
		
		return targetSubscriptionEnergyType;
	}
	
	private int getSensorAndEnergyItemsCount() {
		int result = 0;
		try {
			// The filter becomes
			// "(|(measureFamily=ENERGY)(measureFamily=MINMAX)(measureFamily=BINARY))". A syntax
			// error is thrown as IllegalArgumentException, so creation is refused instead of
			// skipping the limit.
			result = FIUtils.countItemsByFilter(
					String.format("(|(%s=%s)(%s=%s)(%s=%s))", "measureFamily",
							"ENERGY",
							"measureFamily",
							"MINMAX",
							"measureFamily",
							"BINARY"),
					MeasureItem.class, bundleContext);
			
			return result;
		} catch (final InvalidSyntaxException e) {
			logger.error("[MeasuresAdminImpl] createFunctionalItemInternal countItemsByFilter error", e);
			throw new IllegalArgumentException(e);
		}
	}

	private void cleanDatabaseByTargetInternal(final String target) {
		// Removes the stored measure history for the target. A MeasureException is logged and not
		// rethrown, because this runs on the worker thread with no caller to receive it.
		try {
			if (persistenceMeasureAdmin != null) {
				persistenceMeasureAdmin.removeMeasuresByTarget(target);
			} else {
				logError("Cannot remove measure with target id : {0}", new Object[] { target });
			}
		} catch (final MeasureException e) {
			logError("Error on remove measure DataHistory for {0}", new Object[] { uid, e });
		}
		
	}
	
	// On RESETTING the device handler is dropped so that no measures are created while the system
	// resets. On ACTIVE it is registered again, but only when the tracker holds configurations;
	// other statuses are ignored.
	private void handleDomoveaStatusEvent(final Event event) {
		DomoveaStatus status = (DomoveaStatus) event.getProperty("property.value.new");
		if (DomoveaStatus.RESETTING.equals(status)){
			unsubscribeToDeviceCrudEvent();
		} else if (DomoveaStatus.ACTIVE.equals(status) && measureConfigurationExtenderBundleTracker != null 
				&& !measureConfigurationExtenderBundleTracker.isEmpty()){
			
			subscribeToDeviceCrudEvent();
		}
	}

	// CREATE triggers measure creation only for the KNX adapter, while other adapters trigger it
	// when an UPDATE sets discoveryState to DISCOVERED_AND_ACCEPTED, so each device is handled on
	// one path only. DELETE removes every device measure linked to "device.uid".
	private void handleDeviceCrudEvent(final Event event) {
		if ("com/welvera/domovea/devices/crud/CREATE".equals(event.getTopic())) {
			final String adapter = (String) event.getProperty("deviceAdapter");
			if ("KNX".equals(adapter)) {
				handleDeviceCreateEvent(event);
			}
		} else if ("com/welvera/domovea/devices/crud/DELETE".equals(event.getTopic())) {
			final Object deviceUidRemoved = event.getProperty("device.uid");

			if (deviceUidRemoved != null) {
				removeMesure(deviceUidRemoved.toString());
			}
		} else if ("com/welvera/domovea/devices/crud/UPDATE".equals(event.getTopic())
				&& "discoveryState"
						.equals(event.getProperty("property.name"))) {
			final Object objDiscoveryState = event.getProperty("property.value.new");
			if (objDiscoveryState != null && DeviceDiscoveryStatusEnum.DISCOVERED_AND_ACCEPTED
					.equalsState((Integer) objDiscoveryState)) {
				final String adapter = (String) event.getProperty("deviceAdapter");
				if (!"KNX".equals(adapter)) {
					handleDeviceCreateEvent(event);
				}
			}
		}
	}

	private void handleDeviceCreateEvent(final Event event) {
		// Properties are read on the event thread and only the creation is queued, so event
		// delivery is not held up and creations, with their count checks, run one after another.
		final String type = (String) event.getProperty("deviceType");
		final String adapter = (String) event.getProperty("deviceAdapter");
		final String uid = (String) event.getProperty("device.uid");
		executorService.submit(() -> {
			createDeviceMeasuresInternal(type, adapter, uid);
		});
	}

	private void removeMesure(final String deviceUidRemoved) {
		// UIDs are collected during the service walk and removed afterwards, so no item is removed
		// while the services are being iterated; a filter syntax error leaves the list empty.
		final List<String> deviceMeasureItemUidsToRemove = new ArrayList<>();
		try {
			FIUtils.forEachServiceByFilter(
					String.format(MEASURE_TYPE_FILTER, "deviceUid", deviceUidRemoved),
					DeviceMeasureItem.class, bundleContext,
					dmi -> deviceMeasureItemUidsToRemove.add(dmi.getUID()) );
		} catch (final InvalidSyntaxException e) {
			logger.error(String.format("[MeasuresAdmin] Handle remove device : cannot remove measure for device : %s", deviceUidRemoved), e);
		}
		
		for(final String uid : deviceMeasureItemUidsToRemove) {
			remove(uid);
		}
	}

}
