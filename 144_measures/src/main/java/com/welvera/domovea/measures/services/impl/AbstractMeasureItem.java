/*
 * Base class for measure items that record values into measure storage and aggregators reached
 * through OSGi services. On registration it creates the storage (target, storage set, aggregators)
 * when no target id is set yet, saves the resulting ids as properties, and registers itself as an
 * EventHandler. The handler's topics and LDAP filter are rebuilt from a topic-to-filter map each
 * time a subscription changes. On a property-changed event, the single object property is
 * converted to a typed measure item and queued on a shared one-thread pool, which sends it to
 * every MeasureService matching the target. Bulk raw data goes straight into the measure's storage
 * set or an aggregator's storage set, and items older than that set's due time are dropped.
 */
package com.welvera.domovea.measures.services.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.measures.configuration.AggregatorConfigurationDescriptor;
import com.welvera.domovea.measures.configuration.MeasureConfigurationDescriptor;
import com.welvera.domovea.measures.enums.MeasureDataType;
import com.welvera.domovea.measures.enums.Period;
import com.welvera.domovea.measures.services.MeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.welvera.domovea.measures.services.configuration.impl.MeasureConfigurationFactory;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemWithExternalId;
import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.AggregatorConfiguration;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.aggregate.services.AggregatorAdmin;
import com.hg.osgi.fwk.database.data.BoolMeasureItem;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IndexMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.JsonMeasureItem;
import com.hg.osgi.fwk.database.data.MapMeasureItem;
import com.hg.osgi.fwk.database.measure.Measure;
import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.database.measure.Status;
import com.hg.osgi.fwk.database.measure.StorageItemMapper;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.services.MeasureAdmin;
import com.hg.osgi.fwk.database.measure.services.MeasureService;
import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItem;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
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
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import static com.welvera.domovea.utils.LdapFilterUtils.stringEqual;
import static com.welvera.domovea.utils.LdapFilterUtils.stringWithOperatorAnd;
import static com.welvera.domovea.utils.LdapFilterUtils.stringWithOperatorOr;

public abstract class AbstractMeasureItem extends AbstractExtendedFunctionalItemWithExternalId implements MeasureItem, EventHandler {

    /**
     * Core size 0, maximum 1 and an unbounded queue mean the pool never grows past one thread: the
     * queue is never full, so only the first worker is ever started. Queued sends therefore run
     * one at a time in submission order, and the thread ends after 60 idle seconds. The pool is
     * static, so every measure item shares it.
     */
    private static final int MINIMUM_POOL_SIZE = 0;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static ExecutorService threadPool = new ThreadPoolExecutor(MINIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            new ThreadFactoryBuilder().setNameFormat("Thread for MeasureItem - %d").build());

    /**
     * Registration-only property, never persisted: every measure item advertises the MEASURE
     * functional item type.
     */
    @PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
    private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.MEASURE.toString();

    @PropertyOption(name = "measureFamily", isPersistable = false, isRegistrationProperty = true)
    protected String measureFamily;

    @PropertyOption(name = "measureType", isPersistable = true, isRegistrationProperty = true)
    protected String measureType;

    @PropertyOption(name = "measureDataType", isPersistable = true)
    protected MeasureDataType measureDataType;

    @PropertyOption(name = "measureStorageId", isPersistable = true)
    private Integer storageId;

    @PropertyOption(name = "measureTargetId", isPersistable = true)
    private String targetId;

    @PropertyOption(name = "aggregatorsConfiguration", isPersistable = true, isRegistrationProperty = false)
    private List<AggregatorConfigurationDescriptor> aggregatorConfigurationDescriptors;

    @PropertyOption(name = "measureConfiguration", isPersistable = true, isRegistrationProperty = false)
    private MeasureConfigurationDescriptor measureConfigurationDescriptor;

    @PropertyOption(name = "isRecording", isPersistable = true, isRegistrationProperty = true)
    private boolean isRecording;

    /**
     * Maps each subscribed event topic to an optional LDAP filter (null means topic only). The
     * keys become event.topics and the entries together build event.filter. The map is replaced in
     * registerCallback and edited by subscribeTo and unsubscribeTo.
     */
    private Map<String, String> eventHandlerProperties = new HashMap<>();
    /**
     * Null whenever the item is not registered as an EventHandler. It is only changed inside the
     * two synchronized registration methods.
     */
    private ServiceRegistration<?> eventHandlerSR;
    private boolean registerDataChangeEvent;

    protected MeasuresAdminImpl myFactory;

    /**
     * Properties are passed to the base class as a raw Map. When properties are given without an
     * isRecording key, recording defaults to true. The flag decides whether the DateEvent CHANGED
     * topic is subscribed in getEventHandlerProperties.
     */
    protected AbstractMeasureItem(String uid, String measureFamily, Map<String, ?> properties, MeasuresAdminImpl factory,
                                  boolean subscribeToDateChangeEvent) {
        super(uid, (Map) properties, factory);
        registerDataChangeEvent = subscribeToDateChangeEvent;
        myFactory = factory;

        if (properties != null && !properties.containsKey("isRecording"))
            isRecording = true;

        isVisible = true;

        this.measureFamily = measureFamily;
    }

    /**
     * Order matters here. Storage must exist before recording is published, and the event-handler
     * map is computed only after isRecording is final, because the main topic is included only
     * while recording.
     */
    @Override
    protected void registerCallback() {
        super.registerCallback();
        // Done only on first creation: the first object class name is persisted so the concrete
        // class is known later.
        if (isItemJustCreated())
            storeProperty("measure.item.class", this.getObjectClass().iterator().next());

        // targetId is a persisted property, so storage is only created when no target id has been
        // set or loaded.
        if (targetId == null)
            createMeasureStorage();

        // Re-applies the current true value so a property-changed notification for isRecording is
        // issued.
        if (isRecording)
            setIsRecording(true);

        // register event handler
        eventHandlerProperties = getEventHandlerProperties();
        registerEventHandlerServiceRegistration();
    }

    /**
     * Builds a new map rather than editing the live one. The main topic is added only when
     * recording and when the subclass supplies a topic. The date-change topic gets a null filter,
     * so it is matched by topic alone.
     */
    protected Map<String, String> getEventHandlerProperties() {
        Map<String, String> properties = new HashMap<>();

        if (isRecording && getEventTopic() != null)
            properties.put(getEventTopic(), getEventFilter());

        if (registerDataChangeEvent)
            properties.put("com/welvera/osgi/fw/services/datetime/DateEvent/CHANGED", null);

        return properties;
    }

    @Override
    public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
        // Versions 1 and 4 resynchronise isRecording with the status of the stored MeasureService.
        // Version 4 also starts any idle service. Version 2 falls through to 3, which does
        // nothing, and other versions are handled by the base class.
        switch (toVersion) {
            case 1:
                setIsRecording(getIsRecordingDatabaseState());
                break;

            case 2:
                // do nothing
            case 3:
                break;

            case 4:
                setIsRecording(getIsRecordingDatabaseState());
                this.upgradeToVersion4();
                break;

            default:
                super.upgradeVersion(toVersion);
                break;
        }
    }

    @Override
    protected void unregister(boolean clean) {
        // The event handler registration is withdrawn first, so no events are delivered to this
        // item while the base class unregisters it.
        unregisterEventHandlerServiceRegistration();
        super.unregister(clean);
    }

    @Override
    protected void clean() {
        // Stored measure data for this target is removed through the factory. Without a factory
        // the error is only logged, and the base cleanup still runs.
        if (myFactory != null)
            myFactory.cleanDatabaseByTarget(getTargetId());
        else
            logError("Cannot clean database with target id : {0}", getTargetId());
        super.clean();
    }

    public Integer getStorageId() {
        return storageId;
    }

    public String getTargetId() {
        return targetId;
    }

    public MeasureDataType getMeasureDataType() {
        return measureDataType;
    }

    public MeasureConfigurationDescriptor getMeasureConfigurationDescriptor() {
        return measureConfigurationDescriptor;
    }

    /**
     * A null descriptor is ignored; otherwise the measure admin is updated and the descriptor is
     * persisted only if that update succeeds.
     */
    public void setMeasureConfiguration(MeasureConfigurationDescriptor value) {
        if (value != null)
            updateMeasureConfiguration(value);
    }

    public boolean getIsRecording() {
        return isRecording;
    }

    /**
     * Requires EXEC on ADMIN_MEASURES. The property changes only when it actually differs, but the
     * subscription to the main topic is redone every time.
     */
    @Override
    public void startRecording() {
        checkFIPermission("ADMIN_MEASURES", "EXEC");

        if (!isRecording)
            setIsRecording(true);
        subscribeToMainEvent();
    }

    /**
     * Same permission check. Unsubscribing only re-registers the handler when the main topic was
     * actually subscribed.
     */
    @Override
    public void stopRecording() {
        checkFIPermission("ADMIN_MEASURES", "EXEC");

        if (isRecording)
            setIsRecording(false);
        unsubscribeToMainEvent();
    }

    @Override
    public void startEventHandler() {
        subscribeToMainEvent();
    }

    @Override
    public void stopEventHandler() {
        unsubscribeToMainEvent();
    }

    /**
     * Deletes all aggregators and measures stored for the current target, then rebuilds the
     * storage. Because createMeasureStorage asks createTarget again, targetId and storageId may
     * change. A MeasureException becomes an IllegalStateException, as does a missing admin.
     */
    public void resetData() {
        checkFIPermission("ADMIN_MEASURES", "EXEC");

        logDebug("{1} Reset data.", getUID());

        if ((myFactory.getAggregatorAdmin() != null) && (myFactory.getMeasureAdmin() != null)) {
            try {
                myFactory.getAggregatorAdmin().removeAggregatorByTarget(this.targetId);
                myFactory.getMeasureAdmin().removeMeasuresByTarget(this.targetId);
                createMeasureStorage();
            } catch (MeasureException e) {
                String msg = "Error on reset data.";
                logError(msg, e);
                throw new IllegalStateException(msg, e);
            }
        } else
            throw new IllegalStateException("Can't reset data, persistence state admin is null.");
    }

    @Override
    public String getMeasureType() {
        return measureType;
    }

    /**
     * Only two topics are acted on; events on any other topic are ignored.
     */
    @Override
    public void handleEvent(Event event) {
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(event.getTopic()))
            handlePropertyChangedEvent(event);
        else if ("com/welvera/osgi/fw/services/datetime/DateEvent/CHANGED".equals(event.getTopic())) {
            // The granularity property of the date event is handed to the overridable hook as the
            // period.
            String granularity = (String) event.getProperty("granularity");
            handleDatetimeChangeEvent(granularity);
        }
    }

    /**
     * Finds the aggregator configuration covering the period, then refreshes the named period
     * aggregate of every Aggregator service whose target and kind match. Throws
     * IllegalArgumentException when no configuration covers the period. An invalid filter is only
     * logged.
     */
    public void initPeriodData(Period period, List<com.hg.osgi.fwk.database.data.MeasureItem> values) {
        AggregatorConfigurationDescriptor aConf = getAggregatorConfiguration(period);

        if (aConf != null) {
            String aggregateKindFilter = stringEqual("kind", aConf.getKind());
            String targetFilter = stringEqual("target", aConf.getTarget());

            try {
                FIUtils.forEachServiceByFilter(stringWithOperatorAnd(targetFilter, aggregateKindFilter),
                        Aggregator.class, bundleContext, service -> {
                            Aggregator a = service;
                            PeriodAggregate pa = a.getPeriodAggregateByKind(period.toString());
                            // An aggregator without an aggregate for this period is skipped.
                            if (pa != null)
                                pa.refresh(values);
                        });
            } catch (InvalidSyntaxException e) {
                logError("initPeriodData InvalidSyntaxException", e);
            }

        } else
            throw new IllegalArgumentException(String.format("No period aggregate for period : %s", period.getPeriod()));
    }

    /**
     * Stores raw values in the storage set the matching aggregator keeps for this period. Returns
     * the number of rows inserted; storage failures become IllegalStateException.
     */
    public int addRawData(Period period, List<com.hg.osgi.fwk.database.data.MeasureItem> values) {
        AggregatorConfigurationDescriptor aConf = getAggregatorConfiguration(period);

        if (aConf != null) {
            try {
                return addRawData(aConf.getStorageSetIdByPeriod(period.getPeriod()), values);
            } catch (StorageException e) {
                logError("Error add raw data for {0} measure and {1} aggregator (StorageSetId : {2}).",
                        uid, period.getPeriod(), aConf.getStorageSetIdByPeriod(period.getPeriod()), e);
                throw new IllegalStateException(e);
            }
        } else
            throw new IllegalArgumentException(String.format("No period aggregate for period : %s", period.getPeriod()));
    }

    /**
     * Same as the period variant but targets the measure's own storage set, whose id was saved
     * when the storage was created.
     */
    public int addRawData(List<com.hg.osgi.fwk.database.data.MeasureItem> values) {
        try {
            return addRawData(this.storageId, values);
        } catch (StorageException e) {
            logError("Error add raw data for {0} measure (StorageSetId : {1}).",
                    uid, this.storageId, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns 0 without touching storage for null or empty input. A missing storage set raises
     * StorageException, which the public callers wrap.
     */
    private int addRawData(Integer storageSetId, List<com.hg.osgi.fwk.database.data.MeasureItem> values) throws StorageException {
        if (values != null && !values.isEmpty()) {
            StorageSet storageSet = getStorageSet(storageSetId);
            if (storageSet != null) {
                // Cutoff is now minus the set's due time. With a one-day due time and now at
                // 10:00, an item that began at 09:00 the day before is dropped, and one that began
                // at 11:00 the day before is kept.
                DateTime dateValidity = new DateTime().minus(storageSet.getConfiguration().getDueTime());
                List<StorageItem> storageToAdd = new ArrayList<>();

                for (com.hg.osgi.fwk.database.data.MeasureItem m : values) {
                    if (m.getBeginDate().getMillis() >= dateValidity.getMillis())
                        storageToAdd.add(StorageItemMapper.convertTo(m));
                }

                int result = 0;
                if (!storageToAdd.isEmpty()) {
                    // The count is the size of the list the storage set returns, which may be
                    // smaller than the number of values passed in.
                    List<StorageItem> resultInsert = storageSet.add(storageToAdd);
                    result = resultInsert.size();
                }
                return result;
            } else
                throw new StorageException(String.format("Cannot find storageSet : %d).", storageSetId));
        } else
            return 0;
    }

    /**
     * Only the exact wrapper types listed are accepted for each data type. Any mismatch leaves the
     * result null, which the send method then logs as a warning. Every item is stamped with the
     * current time. A Float is widened by parsing its text, so 1.5f becomes 1.5.
     */
    private com.hg.osgi.fwk.database.data.MeasureItem convertToMeasureItem(Object value) {
        Object o = null;

        // Cast value input  to correct measure item depend kind of data
        switch (measureDataType) {
            case BOOLEAN:
                if (value instanceof Boolean)
                    o = new BoolMeasureItem(DateTime.now(), Boolean.parseBoolean(value.toString()));
                break;
            case DOUBLE:
                if (value instanceof Double || value instanceof Float)
                    o = new DoubleMeasureItem(DateTime.now(), Double.parseDouble(value.toString()));
                break;
            case INDEXES:
                if (value instanceof Map)
                    o = new IndexMeasureItem(DateTime.now(), (Map<String, Integer>) value);
                break;
            case INTEGER:
                if (value instanceof Integer)
                    o = new IntegerMeasureItem(DateTime.now(), Integer.parseInt(value.toString()));
                break;
            case JSON:
                if (value instanceof String)
                    o = new JsonMeasureItem(DateTime.now(), (String) value);
                break;
            case MAP:
                if (value instanceof Map)
                    o = new MapMeasureItem(DateTime.now(), (Map<String, Object>) value);
                break;
            default:
                logWarn("Impossible to send value to base measure, kind of data {0} can't be cast for this instance.",
                        measureDataType);
        }

        return (com.hg.osgi.fwk.database.data.MeasureItem) o;
    }

    /**
     * Queues the item as a plain add, without first looking for an existing row.
     */
    protected final void sendMeasureItemToMeasureStorage(com.hg.osgi.fwk.database.data.MeasureItem measureItem) {
        sendMeasureItemToMeasureStorage(measureItem, false);
    }

    /**
     * Asynchronous: the caller returns at once, and the item is written later on the shared pool
     * thread in submission order. A null item is only logged.
     */
    protected final void sendMeasureItemToMeasureStorage(com.hg.osgi.fwk.database.data.MeasureItem measureItem,
                                                         boolean updateIfAlreadyExist) {
        if (measureItem != null)
            threadPool.submit(new DelegateSendMeasureItemToStorage(measureItem, updateIfAlreadyExist));
        else
            logWarn("sendMeasureItemToMeasureStorage : try to send a com.hg.osgi.fwk.database.data.MeasureItem null to database.");
    }

    /**
     * Hook for subclasses; by default the granularity is only logged.
     */
    protected void handleDatetimeChangeEvent(String period) {
        logDebug("handleDatetimeChangeEvent default : {}", period);
    }

    /**
     * Runnable executed on the shared pool. It holds the item to write and whether an existing row
     * with the same dates should be updated instead of duplicated.
     */
    protected class DelegateSendMeasureItemToStorage implements Runnable {
        private com.hg.osgi.fwk.database.data.MeasureItem mi = null;
        private boolean updateIfAlreadyExist = false;

        public DelegateSendMeasureItemToStorage(com.hg.osgi.fwk.database.data.MeasureItem mi, boolean updateIfAlreadyExist) {
            this.mi = mi;
            this.updateIfAlreadyExist = updateIfAlreadyExist;
        }

        /**
         * Returns the stored item as given back by the service, or null after a logged failure.
         */
        private com.hg.osgi.fwk.database.data.MeasureItem addMeasureInternal(MeasureService ms) {
            com.hg.osgi.fwk.database.data.MeasureItem result = null;
            try {
                result = ms.addMeasureItem(mi);
            } catch (MeasureException e) {
                logError("DelegateSendMeasureItemToStorage add measure failed.", e);
            }
            return result;
        }

        private void updateMeasureInternal(MeasureService ms) {
            try {
                ms.updateMeasureItem(mi);
            } catch (MeasureException e) {
                logError("DelegateSendMeasureItemToStorage update measure failed.", e);
            }
        }

        /**
         * Looks for rows whose begin and end dates equal the item's, using matching After and
         * Before bounds. Exactly one hit copies its id into the item and returns true. Several
         * hits are all deleted, so a single fresh row is added instead. No hit, or any
         * MeasureException, returns false.
         */
        private boolean isExist(MeasureService ms) {
            boolean result = false;
            try {
                Map<String, Object> filters = new HashMap<>();
                filters.put("AfterBeginDate", mi.getBeginDate());
                filters.put("BeforeBeginDate", mi.getBeginDate());
                filters.put("AfterEndDate", mi.getEndDate());
                filters.put("BeforeEndDate", mi.getEndDate());
                List<com.hg.osgi.fwk.database.data.MeasureItem> dbResult = ms.getMeasureItems(filters);
                if (dbResult != null && !dbResult.isEmpty()) {
                    if (dbResult.size() == 1) {
                        result = true;
                        mi.setId(dbResult.get(0).getId());
                    } else {
                        ms.removeMeasureItem(filters);
                        logDebug("DelegateSendMeasureItemToStorage isExist : remove {} result", dbResult.size());
                        result = false;
                    }
                } else
                    result = false;
            } catch (MeasureException e) {
                logError("DelegateSendMeasureItemToStorage isExist measure failed.", e);
            }
            return result;
        }

        /**
         * With updateIfAlreadyExist false, the item is always added. With it true and exactly one
         * row sharing the same dates, that row is updated in place using the id copied by isExist.
         */
        private void addOrUpdateMeasureInternal(MeasureService ms) {
            if (updateIfAlreadyExist && isExist(ms)) {
                updateMeasureInternal(ms);
                logDebug("DelegateSendMeasureItemToStorage addOrUpdateMeasureInternal : update measure id : {}", mi.getId());
            } else {
                com.hg.osgi.fwk.database.data.MeasureItem added = addMeasureInternal(ms); // get id for log
                // The returned copy replaces the item so the log shows the id the service
                // assigned.
                if (added != null)
                    mi = added;
                logDebug("DelegateSendMeasureItemToStorage addOrUpdateMeasureInternal : add measure id : {}", mi.getId());
            }
        }

        /**
         * Every MeasureService whose target property equals this item's target receives the item;
         * an invalid filter is only logged.
         */
        @Override
        public void run() {
            String filter = stringEqual("target", getTargetId());
            try {
                FIUtils.forEachServiceByFilter(filter, MeasureService.class, getBundleContext(),
                        service -> {
                            MeasureService ms = service;
                            addOrUpdateMeasureInternal(ms);
                        });
            } catch (InvalidSyntaxException e) {
                logError("DelegateSendMeasureItemToStorage run invalid filter.", e);
            }
        }
    }

    /**
     * Subclasses supply the target id. It is used as the target value in LDAP filters and as the
     * key for storage, aggregators and cleanup.
     */
    protected abstract String createTarget();

    /**
     * Fetches MeasureAdmin directly from the bundle context, not from the factory, and releases
     * the reference once the update is done.
     */
    private void updateMeasureConfiguration(MeasureConfigurationDescriptor newConfiguation) {
        ServiceReference<MeasureAdmin> measureAdminSRef = bundleContext.getServiceReference(MeasureAdmin.class);
        MeasureAdmin measureAdmin = bundleContext.getService(measureAdminSRef);
        if (measureAdmin != null) {
            try {
                measureAdmin.updateMeasure(newConfiguation.toMeasureConfiguration());
                storeProperty("measureConfiguration", newConfiguation);
            } catch (MeasureException e) {
                logError("Update measure failed !", e);
            }
        } else
            logError("No measure storage created : No persistence measure admin founded.");
        bundleContext.ungetService(measureAdminSRef);
    }

    /**
     * Looks the storage set up through the factory's storage set admin, which can return null for
     * an unknown id.
     */
    private StorageSet getStorageSet(int storageSetId) throws StorageException {
        return myFactory.getStorageSetAdmin().getById(storageSetId);
    }

    /**
     * Scans every descriptor; when several cover the period, the last one in the list wins. It
     * returns null when none match or none are configured.
     */
    private AggregatorConfigurationDescriptor getAggregatorConfiguration(Period kind) {
        AggregatorConfigurationDescriptor result = null;
        if (aggregatorConfigurationDescriptors != null)
            for (AggregatorConfigurationDescriptor aConf : aggregatorConfigurationDescriptors) {
                if (aConf.hasPeriod(kind.getPeriod()))
                    result = aConf;
            }
        return result;
    }

    /**
     * Needs both admins from the factory. It builds the measure configuration for measureType,
     * creates the measure and its storage set, and adds one aggregator per generated
     * configuration. Only then are the target, storage id and both descriptors persisted. If the
     * configuration factory returns null, nothing is created. Measure or aggregate failures become
     * an IllegalStateException carrying only the message.
     */
    private void createMeasureStorage() {
        MeasureAdmin measureAdmin = myFactory.getMeasureAdmin();
        AggregatorAdmin aggregatorAdmin = myFactory.getAggregatorAdmin();

        if (measureAdmin != null && aggregatorAdmin != null) {
            try {
                MeasureConfiguration mConf = MeasureConfigurationFactory.createMeasureConfiguration(measureType);
                if (mConf != null) {
                    this.targetId = createTarget();
                    this.measureConfigurationDescriptor = new MeasureConfigurationDescriptor(mConf);
                    mConf.setTarget(targetId);
                    mConf.setMeasureDataType(measureDataType.toString());
                    Measure mStorage = measureAdmin.addMeasure(mConf);
                    if (mStorage != null) {
                        this.storageId = mStorage.getConfiguration().getStorageSetId();

                        this.aggregatorConfigurationDescriptors = new ArrayList<>();

                        AggregatorConfiguration[] asConf =
                                MeasureConfigurationFactory.createMeasureAggregatorConfiguration(storageId, targetId, measureType);
                        for (AggregatorConfiguration a : asConf) {
                            Aggregator newAggregator = aggregatorAdmin.addAggregator(a);
                            this.aggregatorConfigurationDescriptors.add(new AggregatorConfigurationDescriptor(newAggregator));
                        }

                        storeProperty("measureTargetId", targetId);
                        storeProperty("measureStorageId", storageId);
                        storeProperty("measureConfiguration", this.measureConfigurationDescriptor);
                        storeProperty("aggregatorsConfiguration", this.aggregatorConfigurationDescriptors);
                    }
                }
            } catch (MeasureException | AggregateException e) {
                String msg = "Measure/Aggregate storage failed.";
                logError(msg, e);
                throw new IllegalStateException(String.format("%s : %s", msg, e.getMessage()));
            }
        } else
            logError("No measure storage created : No persistence measure/aggregator admin found.");

        measureAdmin = null;
        aggregatorAdmin = null;
    }

    /**
     * Synchronized with unregistration so that registration, setProperties and unregister never
     * interleave. An empty topic set unregisters the handler. An existing registration is updated
     * in place with setProperties instead of being registered again.
     */
    private synchronized void registerEventHandlerServiceRegistration() {
        String[] topics = getEventHandlerTopics();
        if (topics != null && topics.length > 0) {
            Dictionary<String, Object> dict = new Hashtable<>();
            dict.put("event.filter", computeEventFilter());
            dict.put("event.topics", topics);

            if (eventHandlerSR == null)
                eventHandlerSR = bundleContext.registerService(EventHandler.class, this, dict);
            else
                eventHandlerSR.setProperties(dict);

        } else
            unregisterEventHandlerServiceRegistration();
    }

    /**
     * Each topic becomes a clause matching event.topics, ANDed with its own filter when one is
     * set, and all clauses are ORed together. For topic A with filter F and topic B with none,
     * events match "topic A and F" or "topic B".
     */
    private String computeEventFilter() {
        List<String> filters = new ArrayList<>();
        for (Map.Entry<String, String> entry : eventHandlerProperties.entrySet()) {
            String f = addTopicToFilter(entry.getKey(), entry.getValue());
            if (f != null)
                filters.add(f);
        }
        return stringWithOperatorOr(filters);
    }

    /**
     * A null or empty topic yields null, and the caller skips it; an empty filter counts as no
     * filter.
     */
    private String addTopicToFilter(String topic, String filter) {
        if (topic != null && !topic.isEmpty())
            if (filter != null && !filter.isEmpty())
                return stringWithOperatorAnd(stringEqual("event.topics", topic), filter);
            else
                return stringEqual("event.topics", topic);
        else
            return null;
    }

    private synchronized void unregisterEventHandlerServiceRegistration() {
        if (eventHandlerSR != null) {
            eventHandlerSR.unregister();
            eventHandlerSR = null;
            logDebug("updateEventHandler unregister eventHdnaler service");
        }
    }

    /**
     * Converts the current map keys to an array; the order follows the HashMap and is not fixed.
     */
    private String[] getEventHandlerTopics() {
        List<String> topics = new ArrayList<>();
        topics.addAll(eventHandlerProperties.keySet());
        String[] topicsArr = new String[0];
        topicsArr = topics.toArray(topicsArr);
        return topicsArr;
    }

    /**
     * Throws when the factory has no statistics service, so callers can fail before computing
     * statistics.
     */
    protected void checkStatisticsService() {
        if (myFactory.getStatisticsService() == null)
            throw new IllegalStateException("No statistics service");
    }

    /**
     * The main topic and filter come from the subclass. A null topic is ignored by subscribeTo.
     */
    protected void subscribeToMainEvent() {
        subscribeTo(getEventTopic(), getEventFilter());
    }

    protected void unsubscribeToMainEvent() {
        unsubscribeTo(getEventTopic());
    }

    /**
     * Stores or replaces the filter for the topic, then re-registers so the new topics and filter
     * take effect at once.
     */
    protected void subscribeTo(String topic, String filter) {
        if (topic != null) {
            logDebug("subscribe to topic : {0} with filter : {1}", topic, filter);
            eventHandlerProperties.put(topic, filter);
            registerEventHandlerServiceRegistration();
        }
    }

    /**
     * Does nothing for topics not in the map, so no needless re-registration happens.
     */
    protected void unsubscribeTo(String topic) {
        if (eventHandlerProperties.containsKey(topic)) {
            logDebug("unsubscribe to topic : {0}", topic);
            eventHandlerProperties.remove(topic);
            registerEventHandlerServiceRegistration();
        }
    }

    /**
     * Requires exactly one object name. The event property of that name is the value that gets
     * converted and stored.
     */
    protected void handlePropertyChangedEvent(Event event) {
        String[] propertiesNames = getObjectsNames();
        if (propertiesNames.length > 0 && propertiesNames.length == 1) {
            Object obj = event.getProperty(propertiesNames[0]);
            logDebug("handlePropertyChangedEvent : {}", obj);
            sendObjectItemToMeasureStorage(obj);
        } else
            logWarn("handlePropertyChangedEvent incorrect property name : can not send value to database");
    }

    /**
     * A value that fails conversion becomes null and is reported by the send method rather than
     * here.
     */
    protected void sendObjectItemToMeasureStorage(Object obj) {
        sendMeasureItemToMeasureStorage(convertToMeasureItem(obj));
    }

    /**
     * Publishes a property change with the new and previous values, even when they are equal.
     */
    private void setIsRecording(boolean isRecording) {
        boolean oldIsRecording = this.isRecording;
        this.isRecording = isRecording;

        propertyChanged("isRecording", this.isRecording, oldIsRecording, false);
    }

    /**
     * Starts recording on every IDLE MeasureService for this target. The result is true when the
     * service loop reports a nonzero count; otherwise, or after a filter error, an error is
     * logged.
     */
    protected void upgradeToVersion4() {
        boolean result = false;
        try {
            result = FIUtils.forEachServiceByFilter(
                    String.format("(%s=%s)", "target", targetId),
                    MeasureService.class, bundleContext, service -> {
                        MeasureService ms = service;
                        if (ms.getStatus().equals(Status.IDLE))
                            ms.startRecording();
                    }) != 0;
        } catch (InvalidSyntaxException e) {
            logError("startRecording error.", e);
        }
        if (!result) logError(String.format("upgradeToVersion4 : No MeasureService found for target : %s.", targetId));
    }

    /**
     * True only when a MeasureService for the target reports RUNNING. No service, a filter error
     * or any other status gives false.
     */
    private boolean getIsRecordingDatabaseState() {
        Status status = null;
        try {
            status = FIUtils.runServiceByFilter(
                    String.format("(%s=%s)", "target", targetId),
                    MeasureService.class, bundleContext, service -> {
                        MeasureService ms = service;
                        return ms.getStatus();
                    });
        } catch (InvalidSyntaxException e) {
            logError("getIsRecording error.", e);
        }
        return status == Status.RUNNING;
    }
}
